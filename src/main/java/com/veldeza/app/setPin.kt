package com.veldeza.app

internal suspend fun MainActivity.setPin(lat: Double, lng: Double) {
    // While spoofing in teleport mode each move of the pin is a teleport, counted against the plan's daily cap.
    if (Prefs.active && Prefs.mode == "teleport" && (lat != Prefs.lastLat || lng != Prefs.lastLng)) {
        if (!Prefs.tickTeleport()) return say("Today's teleports are used up. Upgrade for more.")
        SpoofEngine.push(this, lat, lng)
    }
    placePin(lat, lng)
    // Reverse-geocode for a human-readable place name (best-effort).
    val name = PhotonApi.reverse(lat, lng)
    placeName = name
    val nameLine = if (name.isNotBlank()) "$name\n" else ""
    // Default-locale format, five decimals: 48.8566 becomes 48.85660.
    pinLabel.text = nameLine + "%.5f, %.5f".format(lat, lng)
}
