package com.veldeza.app

object Config {
    const val SUPABASE_URL = ""

    const val SUPABASE_ANON_KEY = ""

    // True only when both the server URL and the key are filled in.
    val serverConfigured: Boolean
        get() = SUPABASE_URL.isNotBlank() && SUPABASE_ANON_KEY.isNotBlank()
}
