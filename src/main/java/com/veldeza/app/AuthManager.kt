/*
 * Signs users in or up against the configured account server and copies the session and the active
 * subscription into Prefs, which the rest of the app reads. authenticate writes tokens and user
 * fields only when a token comes back. fetchSubscription depends on that stored session, because
 * rows sends Prefs.accessToken as the bearer token and the subscription query filters on
 * Prefs.userId. Every network call runs on the IO dispatcher, and a failure comes back as an
 * AuthResult.Error or leaves Prefs unchanged.
 */
package com.veldeza.app

import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Email/password accounts and the user's subscription, on the Supabase-style backend of Config. */
object AuthManager {

    /**
     * Recomputed on every use, and trimmed so that a configured URL ending in a slash does not
     * produce a double slash before the paths below.
     */
    private val base get() = Config.SUPABASE_URL.trimEnd('/')

    suspend fun signIn(email: String, password: String) = authenticate("/auth/v1/token?grant_type=password", email, password)

    suspend fun signUp(email: String, password: String) = authenticate("/auth/v1/signup", email, password)

    /** Posts the credentials; a session in the answer is stored in Prefs, otherwise the server's message comes back. */
    private suspend fun authenticate(path: String, email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        if (!Config.serverConfigured) return@withContext AuthResult.Error("No account server is configured.")
        try {
            val body = JSONObject().put("email", email).put("password", password).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(base + path).header("apikey", Config.SUPABASE_ANON_KEY).post(body).build()
            // use closes the response. An empty or non-JSON body is parsed as an empty object, so
            // the lookups below read blanks instead of throwing.
            Backend.client.newCall(req).execute().use { resp ->
                val o = try { JSONObject(resp.body?.string() ?: "") } catch (_: Exception) { JSONObject() }
                val token = o.optString("access_token")
                // A 2xx answer without a token still fails. If the server sent no message, it
                // reads as a pending email confirmation. An error status with no message reports
                // its code, e.g. "Request failed (500)."
                if (!resp.isSuccessful || token.isBlank()) {
                    // The first non-blank key in this order wins, so a 400 carrying
                    // error_description shows that text even when error is also set.
                    val message = listOf("error_description", "msg", "message", "error").map { o.optString(it) }.firstOrNull { it.isNotBlank() }
                    return@use AuthResult.Error(message ?: if (resp.isSuccessful) "Confirm your email, then sign in." else "Request failed (${resp.code}).")
                }
                val user = o.optJSONObject("user") ?: JSONObject()
                Prefs.accessToken = token
                Prefs.refreshToken = o.optString("refresh_token")
                Prefs.userId = user.optString("id")
                Prefs.userEmail = user.optString("email", email)
                AuthResult.Ok(Prefs.userEmail, Prefs.userId)
            }
        } catch (_: Exception) {
            // Reached by any failure outside the body parse, such as a connection error.
            AuthResult.Error("Can't reach the account server.")
        }
    }

    /**
     * Authenticated GET of a JSON array. It returns null on a non-2xx status, so callers stop
     * before writing anything. A body that is not an array throws to the caller.
     */
    private fun rows(path: String): JSONArray? {
        val req = Request.Builder().url(base + path).header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${Prefs.accessToken}").get().build()
        Backend.client.newCall(req).execute().use { resp -> return if (resp.isSuccessful) JSONArray(resp.body?.string() ?: "[]") else null }
    }

    /** Plans into Prefs.plansCache; the active subscription into the plan fields and premiumUntil (cleared when none). */
    suspend fun fetchSubscription() = withContext(Dispatchers.IO) {
        if (!Prefs.hasSession || !Config.serverConfigured) return@withContext
        try {
            // Both reads must succeed before the first Prefs write, so a failed fetch keeps the
            // previous plan and premium state.
            val plans = rows("/rest/v1/plans?select=*") ?: return@withContext
            val subs = rows("/rest/v1/subscriptions?select=*&status=eq.active&user_id=eq.${Prefs.userId}") ?: return@withContext
            // Only the first active row counts. With no row, the plan id, name and renewal come
            // out blank and premiumUntil becomes 0.
            val sub = subs.optJSONObject(0)
            val until = sub?.optString("current_period_end").orEmpty()
            Prefs.plansCache = plans.toString()
            Prefs.activePlanId = sub?.optString("plan_id").orEmpty()
            Prefs.planName = (0 until plans.length()).map { plans.getJSONObject(it) }
                .firstOrNull { it.optString("id") == Prefs.activePlanId }?.optString("name").orEmpty()
            Prefs.planRenewsAt = until
            // An ISO-8601 timestamp with an offset is converted to epoch milliseconds; a blank one
            // means no premium.
            Prefs.premiumUntil = if (until.isBlank()) 0L else OffsetDateTime.parse(until).toInstant().toEpochMilli()
        } catch (_: Exception) {
        }
    }
}
