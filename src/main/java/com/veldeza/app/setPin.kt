package com.veldeza.app

internal suspend fun MainActivity.setPin(lat: Double, lng: Double) {
    // Reverse-geocode for a human-readable place name (best-effort).
    val name = PhotonApi.reverse(lat, lng)
    val nameLine = if (name.isNotBlank()) "$name\n" else ""
    // Default-locale format, five decimals: 48.8566 becomes 48.85660.
    pinLabel.text = nameLine + "%.5f, %.5f".format(lat, lng)
}
