/*
 * Turns free text into candidate places, and a point into a place name. Both go through features,
 * which fetches a GeoJSON answer and returns its feature array. Both public calls run on the IO
 * dispatcher and return empty results rather than throw.
 */
package com.veldeza.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Place search and reverse geocoding on a Photon geocoder (GeoJSON answers), at Config.PHOTON_URL. */
object PhotonApi {

    data class Place(val label: String, val lat: Double, val lng: Double)

    /**
     * The URL builder encodes the query values. A non-2xx status, or an answer without features,
     * gives an empty array.
     */
    private fun features(path: String, vararg query: Pair<String, String>): JSONArray {
        val url = "${Config.PHOTON_URL.trimEnd('/')}$path".toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        Backend.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return JSONArray()
            return JSONObject(resp.body?.string() ?: "{}").optJSONArray("features") ?: JSONArray()
        }
    }

    /** Places matching q, labelled "name, city, country"; empty on a blank query, an error or no answer. */
    suspend fun search(q: String): List<Place> = withContext(Dispatchers.IO) {
        if (q.isBlank()) return@withContext emptyList()
        try {
            val found = features("/api", "q" to q, "limit" to "10")
            (0 until found.length()).map { i ->
                val f = found.getJSONObject(i)
                val p = f.optJSONObject("properties") ?: JSONObject()
                // A feature without geometry throws, and the catch then empties the whole result,
                // not just that entry.
                val c = f.getJSONObject("geometry").getJSONArray("coordinates")   // GeoJSON order: lng, lat
                // Blank parts and repeats drop out: name Lagos, city Lagos and country Nigeria
                // give "Lagos, Nigeria".
                val label = listOf("name", "city", "country").map { p.optString(it) }.filter { it.isNotBlank() }.distinct().joinToString(", ")
                Place(label, c.getDouble(1), c.getDouble(0))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** The name of the place nearest to the point; blank when there is none or the geocoder can't be reached. */
    suspend fun reverse(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        try {
            // Only the first feature is read. lat and lon are sent as Double.toString, e.g. "7.4".
            features("/reverse", "lat" to lat.toString(), "lon" to lng.toString(), "limit" to "1")
                .optJSONObject(0)?.optJSONObject("properties")?.optString("name").orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
