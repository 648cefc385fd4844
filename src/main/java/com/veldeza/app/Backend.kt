/*
 * Wraps blocking HTTP calls to a Supabase REST backend and an IP-geolocation endpoint in suspend
 * functions that run on the IO dispatcher, and turns every failure into a fallback value instead
 * of throwing. The network calls share one OkHttp client, while the plan checks read plans cached
 * in Prefs and make no request. When Config.serverConfigured is false, the app config falls back
 * to offline defaults and the plan checks allow every feature and set no teleport cap.
 */
package com.veldeza.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Backend {

    /**
     * One client is shared so that calls reuse connections, and the timeouts cap how long a
     * suspended caller waits on a stalled server.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Sends the anon key as both the apikey and the Authorization header, for requests made
     * without a user session.
     */
    private fun Request.Builder.anonHeaders() =
        header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", Config.SUPABASE_ANON_KEY)

    /* ---------- app config from Supabase ---------- */

    suspend fun fetchAppConfig(): AppConfig = withContext(Dispatchers.IO) {
        // Returned on every failure path, and also supplies the defaults for a blank remote name
        // or tagline.
        val offline = AppConfig(
            appName   = "",
            tagline   = "Advanced GPS location spoofer — search, walk, routes & secure DNS",
            logoUrl   = "",
            supportEmail = ""
        )
        // Skips the request entirely when there is no server URL or key.
        if (!Config.serverConfigured) return@withContext offline
        try {
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/app_config?id=eq.1")
                .anonHeaders().get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext offline
                // A missing body parses as an empty array, which then returns the offline config.
                val arr = JSONArray(resp.body?.string() ?: "[]")
                if (arr.length() == 0) return@withContext offline
                val o = arr.getJSONObject(0)
                // A blank or missing name or tagline takes the offline value, but the logo and
                // email stay empty, which fetchLogoBytes treats as no logo.
                AppConfig(
                    appName    = o.optString("app_name", offline.appName).ifBlank { offline.appName },
                    tagline    = o.optString("tagline", offline.tagline).ifBlank { offline.tagline },
                    logoUrl    = o.optString("logo_url", ""),
                    supportEmail = o.optString("support_email", "")
                )
            }
        } catch (_: Exception) {
            offline
        }
    }

    /**
     * Yields null for a blank URL, an HTTP error, a missing body, an exception, or a body of
     * 2,000,000 bytes or more, so callers must handle null.
     */
    suspend fun fetchLogoBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        try {
            val req = Request.Builder().url(url)
                .header("User-Agent", "").build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val b = resp.body?.bytes() ?: return@withContext null
                if (b.size < 2_000_000) b else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /* ---------- public IP + geo ---------- */

    suspend fun fetchIpGeo(): IpGeo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(Config.IPGEO_URL)
                .header("User-Agent", "").build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val o = JSONObject(resp.body?.string() ?: "{}")
                // A 200 reply still yields null unless its JSON carries success set to true.
                if (!o.optBoolean("success", false)) return@withContext null
                // A missing ip or country becomes "?", and a missing country code becomes "??".
                // The timezone and isp come from the nested connection object and are empty when
                // it is absent.
                IpGeo(
                    ip        = o.optString("ip", "?"),
                    country   = o.optString("country", "?"),
                    countryCode = o.optString("country_code", "??"),
                    city      = o.optString("city", ""),
                    timezone  = o.optJSONObject("connection")?.optString("timezone", "").orEmpty(),
                    isp       = o.optJSONObject("connection")?.optString("isp", "").orEmpty()
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /* ---------- account status + limits ---------- */

    suspend fun isAccountDisabled(): Boolean = withContext(Dispatchers.IO) {
        // With no session, and on every failure below, this reports false, so an outage never
        // marks the account disabled.
        if (!Prefs.hasSession) return@withContext false
        try {
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/profiles?select=disabled&id=eq.${Prefs.userId}")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer ${Prefs.accessToken}")
                .get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val arr = JSONArray(resp.body?.string() ?: "[]")
                if (arr.length() == 0) false else arr.getJSONObject(0).optBoolean("disabled", false)
            }
        } catch (_: Exception) {
            false
        }
    }

    /** plan_limits for the user's active plan, from the cached plans. */
    fun currentLimits(): JSONObject? {
        // Returns null when the cache does not parse, no plan id matches activePlanId, or the
        // matching plan has no plan_limits object.
        return try {
            val arr = JSONArray(Prefs.plansCache)
            val active = Prefs.activePlanId
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                if (p.optString("id") == active) {
                    return p.optJSONObject("plan_limits")
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /** Is this feature allowed on the user's plan? Fail-open when not configured. */
    fun planAllows(feature: String): Boolean {
        if (!Config.serverConfigured) return true
        // Outside premium, only "secure_dns" is allowed. For premium, a missing limits object, a
        // missing features object or a missing key all permit the feature.
        if (!Prefs.hasPremium) return feature == "secure_dns"  // free tier baseline
        val limits = currentLimits() ?: return true
        val features = limits.optJSONObject("features") ?: return true
        return features.optBoolean(feature, true)
    }

    /** Teleports/day cap from plan_limits; -1 = unlimited. */
    fun teleportsPerDay(): Int {
        // Premium and an unconfigured server come first, so they are unlimited even without a
        // session. For example, a signed-in free user whose plan has teleports_per_day 5 gets 5,
        // and without that key gets -1.
        if (Prefs.hasPremium) return -1
        if (!Config.serverConfigured) return -1
        if (!Prefs.hasSession) return 10  // logged out — modest cap
        val limits = currentLimits() ?: return -1
        return if (limits.has("teleports_per_day")) limits.optInt("teleports_per_day", -1) else -1
    }
}
