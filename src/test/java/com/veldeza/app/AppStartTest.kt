package com.veldeza.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startShowsMapAtLastPinSearchLabelAndLoginCard() {
        val a = startApp { Prefs.lastLat = 48.8566; Prefs.lastLng = 2.3522 }
        assertEquals(48.8566, a.map.mapCenter.latitude, 1e-3)
        assertEquals(2.3522, a.map.mapCenter.longitude, 1e-3)
        assertTrue(a.map.isShown && a.searchInput.isShown)
        idleUntil { a.pinLabel.text.isNotBlank() }
        assertEquals("48.85660, 2.35220", a.pinLabel.text.toString())
        assertEquals(View.VISIBLE, a.loginCard.visibility)
        assertTrue(texts(a.window.decorView).containsAll(listOf("VeldeZa", "Sign in", "Sign up", "Skip")))
    }
}
