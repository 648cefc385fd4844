package com.veldeza.app

object Config {
    // Settings: Java system properties, with the code's own values as the defaults.
    val SUPABASE_URL: String get() = System.getProperty("veldeza.supabase.url", "")

    val SUPABASE_ANON_KEY: String get() = System.getProperty("veldeza.supabase.key", "")

    val IPGEO_URL: String get() = System.getProperty("veldeza.ipgeo.url", "")

    val PHOTON_URL: String get() = System.getProperty("veldeza.photon.url", "https://photon.komoot.io")

    // True only when both the server URL and the key are filled in.
    val serverConfigured: Boolean
        get() = SUPABASE_URL.isNotBlank() && SUPABASE_ANON_KEY.isNotBlank()
}
