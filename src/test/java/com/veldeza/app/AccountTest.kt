/*
 * Exercises sign-in, sign-up, plan refresh, start-up config and plan gating against one mock
 * backend, whose answers depend on the request path, the body and the paid flag. Each test
 * launches the activity with startApp, acts through its public views, and waits with idleUntil
 * until the asynchronous work reaches the views and Prefs.
 */
package com.veldeza.app

import android.graphics.drawable.BitmapDrawable
import java.time.LocalDate
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A session for user u1, in the shape from which authenticate reads tokens and user fields.
     */
    private val session = """{"access_token":"at","refresh_token":"rt","user":{"id":"u1","email":"u@x.io"}}"""
    private val plans = """[{"id":"free","name":"Free","plan_limits":{"features":{"walk":false},"teleports_per_day":2}},
        {"id":"pro","name":"Pro","plan_limits":{"features":{"walk":true,"route":false}}}]"""
    /**
     * Flipped by a test to make the subscriptions query return either an active pro row or
     * nothing.
     */
    private var paid = false
    private val backend = server { r ->
        val path = r.path!!
        when {
            // Only a body containing right-pass succeeds. Anything else gets a 400 whose
            // error_description authenticate shows.
            path.startsWith("/auth/v1/token") -> if ("right-pass" in r.body.readUtf8()) json(session)
                else json("""{"error":"invalid_grant","error_description":"Invalid login credentials"}""", 400)
            path.startsWith("/auth/v1/signup") -> json(session)
            path.startsWith("/rest/v1/plans") -> json(plans)
            path.startsWith("/rest/v1/subscriptions") && "user_id=eq.u1" in path ->
                json(if (paid) """[{"plan_id":"pro","current_period_end":"2099-01-01T00:00:00+00:00"}]""" else "[]")
            path.startsWith("/rest/v1/app_config") -> json("""[{"app_name":"Served","tagline":"From the server","logo_url":"${r.requestUrl!!.resolve("/logo")}","support_email":"help@x.io"}]""")
            // Reports disabled exactly when the query names u1; the third test relies on this to
            // see start sign out a stored session.
            path.startsWith("/rest/v1/profiles") -> json("""[{"disabled":${"id=eq.u1" in path}}]""")
            // Serves a real image file so that the logo decodes into a bitmap.
            path == "/logo" -> MockResponse().setBody(Buffer().readFrom(File("stubs/logo.png").inputStream()))
            else -> null
        }
    }
    private val url = "http://127.0.0.1:${backend.port}"

    @Test fun signInShowsTheServersErrorThenSignsIn() {
        val a = startApp(url)
        a.loginEmail.setText("u@x.io"); a.loginPassword.setText("wrong"); a.signInBtn.performClick()
        idleUntil { a.loginError.isShown }
        assertEquals("Invalid login credentials", a.loginError.text.toString())
        a.loginPassword.setText("right-pass"); a.signInBtn.performClick()
        idleUntil { "u@x.io" in a.accountLabel.text }
        assertEquals(listOf("at", "rt", "u1"), listOf(Prefs.accessToken, Prefs.refreshToken, Prefs.userId))
        assertFalse(a.loginCard.isShown)
        // No plan name and no premium leave just the email and Free.
        assertEquals("u@x.io\nFree", a.accountLabel.text.toString())
    }

    @Test fun signUpThenPaywallRefreshFollowsTheSubscription() {
        val a = startApp(url)
        a.loginEmail.setText("u@x.io"); a.loginPassword.setText("secret1"); a.signUpBtn.performClick()
        idleUntil { "u@x.io" in a.accountLabel.text }
        assertEquals("u@x.io\nFree", a.accountLabel.text.toString())
        paid = true; a.paywallBtn.performClick()
        idleUntil { "Premium" in a.accountLabel.text }
        // The pro row gives the plan name, the raw renewal timestamp, and Premium, because its
        // period end lies far in the future.
        assertEquals("u@x.io\nPlan: Pro, renews 2099-01-01T00:00:00+00:00\nPremium", a.accountLabel.text.toString())
        assertEquals("pro", Prefs.activePlanId)
        paid = false; a.paywallBtn.performClick()
        idleUntil { "Free" in a.accountLabel.text }
        // With no active row, fetchSubscription blanks the plan id and sets premiumUntil to zero.
        assertEquals("" to 0L, Prefs.activePlanId to Prefs.premiumUntil)
    }

    @Test fun startShowsAppConfigAndLogoAndSignsOutADisabledAccount() {
        // Seeds a stored session for u1 before the activity starts.
        val a = startApp(url) { Prefs.refreshToken = "rt"; Prefs.accessToken = "at"; Prefs.userId = "u1" }
        idleUntil { a.loginError.isShown }
        assertEquals(listOf("Served", "From the server", "Support: help@x.io"), listOf(a.appTitle, a.taglineLabel, a.supportLabel).map { it.text.toString() })
        assertTrue(a.logoView.drawable is BitmapDrawable)
        assertFalse(Prefs.hasSession)
        assertTrue(a.loginCard.isShown && "disabled" in a.loginError.text)
    }

    @Test fun planGatesAndTheDailyTeleportCap() {
        // Clearing the URL property first gives the no-server baseline. Setting both properties
        // afterwards gives the configured, signed-out case.
        Prefs.init(RuntimeEnvironment.getApplication()); System.clearProperty("veldeza.supabase.url")
        assertTrue(Backend.planAllows("walk")); assertEquals(-1, Backend.teleportsPerDay())   // no server: fail open
        System.setProperty("veldeza.supabase.url", url); System.setProperty("veldeza.supabase.key", "k")
        assertTrue(Backend.planAllows("secure_dns")); assertFalse(Backend.planAllows("walk"))
        assertEquals(10, Backend.teleportsPerDay())   // signed out
        // A session plus the cached plans makes the free plan's limits apply: two teleports a day.
        Prefs.refreshToken = "rt"; Prefs.plansCache = plans; Prefs.activePlanId = "free"
        assertEquals(2, Backend.teleportsPerDay())
        // The third tick on the same day is refused.
        assertEquals(listOf(true, true, false), List(3) { Prefs.tickTeleport() })
        // Dating the counter to yesterday starts a new day, so the next tick passes.
        Prefs.teleportDay = LocalDate.now().minusDays(1).toString()
        assertTrue(Prefs.tickTeleport())
        // Unexpired premium on pro lifts the cap and applies pro's feature flags: walk on, route
        // off.
        Prefs.premiumUntil = System.currentTimeMillis() + 60_000; Prefs.activePlanId = "pro"
        assertEquals(-1, Backend.teleportsPerDay())
        assertEquals(listOf(true, false), listOf(Backend.planAllows("walk"), Backend.planAllows("route")))
    }
}
