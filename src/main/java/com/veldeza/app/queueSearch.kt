/*
 * Waits briefly, then searches places for the trimmed query and adds up to eight chips to
 * suggestions, or one "No matches" chip; tapping a chip clears the list and input, sets the pin
 * and pans the map.
 */
package com.veldeza.app

import android.widget.Toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

internal suspend fun MainActivity.queueSearch(query: String) {
    // delay is cancellable, so if the calling coroutine is cancelled during this pause, no search
    // is sent.
    delay(350)
    val q = query.trim()
    val results = PhotonApi.search(q)

    results.take(8).forEach { loc ->
        val chip = chip("📍  ${loc.label}").apply {
            setPadding(dp(6), dp(8), dp(6), dp(8))
            textSize = 13f
            setOnClickListener {
                suggestions.removeAllViews()
                searchInput.setText("")
                // setPin suspends, so it runs in a new coroutine and the map starts panning
                // without waiting for it.
                launch { setPin(loc.lat, loc.lng) }
                map.controller.animateTo(GeoPoint(loc.lat, loc.lng))
                Toast.makeText(this@queueSearch, "Selected: ${loc.label}", Toast.LENGTH_SHORT).show()
            }
        }
        suggestions.addView(chip)
    }

    if (results.isEmpty()) {
        val noMatch = chip("No matches").apply {
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        suggestions.addView(noMatch)
    }
}
