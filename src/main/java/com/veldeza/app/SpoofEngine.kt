package com.veldeza.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.SystemClock

/**
 * Pushes a synthetic location to the gps, network and fused test providers so
 * apps reading any of them see the faked position.
 */
object SpoofEngine {
    private val PROVIDERS = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.FUSED_PROVIDER,
    )

    /**
     * This is not read-only: a true result means the test providers were just installed.
     */
    fun isMockReady(ctx: Context): Boolean = try {
        install(ctx); true
    } catch (e: SecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    fun install(ctx: Context) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        PROVIDERS.forEach { p ->
            try {
                // The gps provider is always attempted; the others only when the device reports
                // them.
                if (p == LocationManager.GPS_PROVIDER || lm.getProvider(p) != null) {
                    lm.addTestProvider(
                        p, /*requiresNetwork*/ false, /*requiresSatellite*/ false, /*requiresCell*/ false,
                        /*hasMonetaryCost*/ false, /*supportsAltitude*/ true, /*supportsSpeed*/ true,
                        /*supportsBearing*/ true, ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE
                    )
                    lm.setTestProviderEnabled(p, true)
                }
            } catch (e: SecurityException) {
                // Rethrown so isMockReady reports false. Any other failure skips only that one
                // provider.
                throw e
            } catch (e: Exception) {
                // provider could not be set up; skip it
            }
        }
    }

    fun push(ctx: Context, lat: Double, lng: Double, accuracy: Float = 1f, speed: Float = 0f, bearing: Float = 0f) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        PROVIDERS.forEach { p ->
            try {
                if (lm.getProvider(p) != null || p == LocationManager.GPS_PROVIDER) {
                    val loc = Location(p).apply {
                        latitude = lat; longitude = lng
                        this.accuracy = accuracy; this.speed = speed; this.bearing = bearing
                        altitude = 10.0
                        time = System.currentTimeMillis()
                        // Both timestamps are set because setTestProviderLocation rejects an
                        // incomplete Location.
                        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    }
                    lm.setTestProviderLocation(p, loc)
                }
            } catch (e: Exception) {
                // provider not available as a test provider; skip it
            }
        }
    }

    fun clear(ctx: Context) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        PROVIDERS.forEach { p ->
            try {
                // All three calls share one try, so if disabling throws, that provider is not
                // cleared or removed.
                lm.setTestProviderEnabled(p, false); lm.clearTestProviderLocation(p); lm.removeTestProvider(p)
            } catch (e: Exception) {
                // provider was not installed; nothing to clear
            }
        }
    }
}
