package com.veldeza.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Minimal typed preference store. */
object Prefs {
    private const val FILE = "veldeza"
    private lateinit var appCtx: Context
    /**
     * Keeps the application context so no Activity is retained. Must run before any property is
     * read, or the lateinit access throws.
     */
    fun init(c: Context) { appCtx = c.applicationContext }
    /**
     * Looked up again on every access rather than cached.
     */
    private val sp get() = appCtx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Fallback coordinates returned until a position has been stored under these keys.
     */
    var lastLat: Double get() = sp.getDouble("lat", 6.5244); set(v) = sp.edit().putDouble("lat", v).apply()
    var lastLng: Double get() = sp.getDouble("lng", 3.3792); set(v) = sp.edit().putDouble("lng", v).apply()
    var active: Boolean get() = sp.getBoolean("active", false); set(v) = sp.edit().putBoolean("active", v).apply()
    /** Movement speed; default 1.4. */
    var walkSpeed: Float get() = sp.getFloat("walk_speed", 1.4f); set(v) = sp.edit().putFloat("walk_speed", v).apply()
    /** Last chosen mode, "teleport" by default. */
    var mode: String get() = sp.getString("mode", "teleport") ?: "teleport"; set(v) = sp.edit().putString("mode", v).apply()

    /** Account and entitlement. */
    var userEmail: String get() = sp.getString("user_email", "") ?: ""; set(v) = sp.edit().putString("user_email", v).apply()
    var accessToken: String get() = sp.getString("access_token", "") ?: ""; set(v) = sp.edit().putString("access_token", v).apply()
    var refreshToken: String get() = sp.getString("refresh_token", "") ?: ""; set(v) = sp.edit().putString("refresh_token", v).apply()
    var userId: String get() = sp.getString("user_id", "") ?: ""; set(v) = sp.edit().putString("user_id", v).apply()
    var planName: String get() = sp.getString("plan_name", "") ?: ""; set(v) = sp.edit().putString("plan_name", v).apply()
    var planRenewsAt: String get() = sp.getString("plan_renews", "") ?: ""; set(v) = sp.edit().putString("plan_renews", v).apply()
    /** Local paid-until epoch ms. */
    var premiumUntil: Long get() = sp.getLong("premium_until", 0L); set(v) = sp.edit().putLong("premium_until", v).apply()
    var loginSkipped: Boolean get() = sp.getBoolean("login_skipped", false); set(v) = sp.edit().putBoolean("login_skipped", v).apply()

    /** DNS server choice and whether it is active. */
    var dnsChoice: String get() = sp.getString("dns_choice", "1.1.1.1") ?: "1.1.1.1"; set(v) = sp.edit().putString("dns_choice", v).apply()
    var dnsActive: Boolean get() = sp.getBoolean("dns_active", false); set(v) = sp.edit().putBoolean("dns_active", v).apply()

    /** Teleport count for the local day stored in teleportDay. */
    var teleportCount: Int get() = sp.getInt("teleport_count", 0); set(v) = sp.edit().putInt("teleport_count", v).apply()
    var teleportDay: String get() = sp.getString("teleport_day", "") ?: ""; set(v) = sp.edit().putString("teleport_day", v).apply()
    /** Cached plans as a JSON array. */
    var plansCache: String get() = sp.getString("plans_cache", "[]") ?: "[]"; set(v) = sp.edit().putString("plans_cache", v).apply()
    var activePlanId: String get() = sp.getString("active_plan_id", "") ?: ""; set(v) = sp.edit().putString("active_plan_id", v).apply()

    /** Increment today's teleport count; false when the backend's daily cap is hit. */
    fun tickTeleport(): Boolean {
        // ISO form of the device's local date, so comparing plain strings detects a day change.
        val today = LocalDate.now().toString()
        // The reset happens before the cap check, so the first call on a new day counts from zero.
        if (teleportDay != today) { teleportDay = today; teleportCount = 0 }
        val cap = Backend.teleportsPerDay()   // negative cap means unlimited
        // With cap 3, calls at counts 0, 1 and 2 succeed and the fourth returns false. A cap of 0
        // blocks every teleport.
        if (cap >= 0 && teleportCount >= cap) return false
        teleportCount += 1
        return true
    }
    /**
     * Decided by the refresh token alone; the access token may still be blank.
     */
    val hasSession: Boolean get() = refreshToken.isNotBlank()
    /** When no server is configured, gates fail open. */
    val hasPremium: Boolean get() = !Config.serverConfigured || premiumUntil > System.currentTimeMillis()

    // Favorites, as a JSON array of {name,lat,lng}.
    var favorites: String get() = sp.getString("favorites", "[]") ?: "[]"; set(v) = sp.edit().putString("favorites", v).apply()
    fun addFavorite(name: String, lat: Double, lng: Double) {
        val array = JSONArray(favorites)
        array.put(JSONObject().put("name", name).put("lat", lat).put("lng", lng))
        // The oldest entries go first, so adding a 51st favorite drops index 0.
        while (array.length() > 50) array.remove(0)       // keep at most 50 favorites
        favorites = array.toString()
    }
    fun removeFavoriteAt(i: Int) {
        val array = JSONArray(favorites)
        // An out-of-range index is ignored, and nothing is written back.
        if (i in 0 until array.length()) { array.remove(i); favorites = array.toString() }
    }

    // Route builder waypoints, stored as [{lat,lng}].
    var route: String get() = sp.getString("route", "[]") ?: "[]"; set(v) = sp.edit().putString("route", v).apply()
    fun addRoutePoint(lat: Double, lng: Double) {
        // Unlike favorites, the route has no length limit.
        val array = JSONArray(route); array.put(JSONObject().put("lat", lat).put("lng", lng)); route = array.toString()
    }
    fun clearRoute() { route = "[]" }

    // SharedPreferences.getDouble emulation via raw long bits.
    private fun SharedPreferences.Editor.putDouble(k: String, v: Double): SharedPreferences.Editor =
        putLong(k, java.lang.Double.doubleToRawLongBits(v))
    /**
     * The contains check decides the default. The 0L passed to getLong is never returned for a
     * missing key. Raw bits round-trip the stored double exactly.
     */
    private fun SharedPreferences.getDouble(k: String, default: Double): Double =
        if (!contains(k)) default else java.lang.Double.longBitsToDouble(getLong(k, 0L))
}
