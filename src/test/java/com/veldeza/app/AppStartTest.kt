/*
 * Checks the first screen, the IP lookup and place search against mock servers passed to startApp.
 * Each test waits on the main looper until coroutine results reach the views.
 */
package com.veldeza.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startShowsMapAtLastPinSearchLabelAndLoginCard() {
        // Seeds a stored pin before launch; the map should open centred on it.
        val a = startApp { Prefs.lastLat = 48.8566; Prefs.lastLng = 2.3522 }
        assertEquals(48.8566, a.map.mapCenter.latitude, 1e-3)
        assertEquals(2.3522, a.map.mapCenter.longitude, 1e-3)
        assertTrue(a.map.isShown && a.searchInput.isShown)
        idleUntil { a.pinLabel.text.isNotBlank() }
        // With no place name, the label is the coordinates to five decimals.
        assertEquals("48.85660, 2.35220", a.pinLabel.text.toString())
        assertEquals(View.VISIBLE, a.loginCard.visibility)
        assertTrue(texts(a.window.decorView).containsAll(listOf("VeldeZa", "Sign in", "Sign up", "Skip")))
    }

    @Test fun ipCheckShowsTheLookupOrItsFailure() {
        // The server reads this on every request, so flipping it changes the next answer.
        var found = true
        val lookup = server { json("""{"success":$found,"ip":"203.0.113.7","country":"Nigeria","country_code":"NG","city":"Lagos","connection":{"timezone":"Africa/Lagos","isp":"Example ISP"}}""") }
        val a = startApp(ipgeo = lookup.url("/").toString())
        a.ipBtn.performClick(); idleUntil { a.ipLabel.text.isNotBlank() }
        assertEquals("IP 203.0.113.7\nNigeria (NG), Lagos\nTimezone Africa/Lagos\nISP Example ISP", a.ipLabel.text.toString())
        // With success set to false, the lookup comes back empty and the label shows the failure
        // line.
        found = false; a.ipLabel.text = ""; a.ipBtn.performClick(); idleUntil { a.ipLabel.text.isNotBlank() }
        assertEquals("IP check failed: no answer from the lookup.", a.ipLabel.text.toString())
    }

    /**
     * A GeoJSON feature with coordinates in lng, lat order, and a country but no city.
     */
    private fun place(name: String, lat: Double, lng: Double) =
        """{"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{"name":"$name","country":"Nigeria"}}"""
    private val photon = server { r ->
        val q = r.requestUrl!!.queryParameter("q").orEmpty()
        // Only the query Lag finds anything: ten places, Lagos 0 to 9, each with latitude 6.4 plus
        // its index. Only latitude 7.4 has a reverse answer; any other point gets a 500.
        when (r.requestUrl!!.encodedPath) {
            "/api" -> json("""{"features":[${if (q == "Lag") List(10) { place("Lagos $it", 6.4 + it, 3.3) }.joinToString(",") else ""}]}""")
            "/reverse" -> if (r.requestUrl!!.queryParameter("lat") == "7.4") json("""{"features":[${place("Lagos 1", 7.4, 3.3)}]}""") else json("{}", 500)
            else -> null
        }
    }

    @Test fun typingShowsChipsOfTheLastSearchAndATapSetsThePin() {
        val a = startApp(photon = photon.url("/").toString())
        // Two quick edits. The first search is cancelled, so the server should see only Lag.
        a.searchInput.setText("La"); a.searchInput.setText("Lag")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        idleUntil { a.suggestions.childCount > 0 }
        // Of the ten features served, eight chips appear.
        assertEquals(8, a.suggestions.childCount)
        assertEquals(listOf("Lag"), List(photon.requestCount) { photon.takeRequest() }.filter { it.path!!.startsWith("/api") }.map { it.requestUrl!!.queryParameter("q") })
        // Chip 1 is Lagos 1 at 7.4, 3.3. With no city, its label is the name and the country.
        assertEquals("📍  Lagos 1, Nigeria", (a.suggestions.getChildAt(1) as TextView).text.toString())
        a.suggestions.getChildAt(1).performClick()
        idleUntil { "Lagos 1" in a.pinLabel.text }
        assertEquals("Lagos 1\n7.40000, 3.30000", a.pinLabel.text.toString())
        // Tapping the chip moves the stored pin there and clears the chips.
        assertEquals(listOf(7.4, 3.3, 0), listOf(Prefs.lastLat, Prefs.lastLng, a.suggestions.childCount))
        a.searchInput.setText("Xq")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        idleUntil { a.suggestions.childCount > 0 }
        // An empty result still shows a No matches chip.
        assertEquals("No matches", (a.suggestions.getChildAt(0) as TextView).text.toString())
    }

    @Test fun reverseNamesTheNearestPlaceAndIsBlankOnAnError() = runBlocking {
        startApp(photon = photon.url("/").toString())
        // The 500 for the second point comes back as a blank name, not an exception.
        assertEquals("Lagos 1" to "", PhotonApi.reverse(7.4, 3.3) to PhotonApi.reverse(1.0, 1.0))
    }
}
