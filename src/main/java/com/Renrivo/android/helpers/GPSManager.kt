package com.Renrivo.android.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * The device's location, from the system's location providers.
 */
object GPSManager {

    /** No provider knows a location. */
    const val ERROR_NO_LOCATION = 1

    /** A location as the system gave it, or one with an [errorCode] when there was none. */
    class GPSLocation : Location {
        var errorCode: Int? = null

        constructor(location: Location) : super(location)

        constructor(errorCode: Int) : super(LocationManager.PASSIVE_PROVIDER) {
            this.errorCode = errorCode
        }
    }

    /**
     * Gives [callback] the newest last-known location of the GPS, network and passive providers.
     * Needs the location permission (throws SecurityException without it).
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(callback: IValueCallback<GPSLocation>) {
        val locationManager = SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        var best: Location? = null
        if (locationManager != null) {
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                if (best == null || location.time > best.time) {
                    best = location
                }
            }
        }
        callback.callback(if (best != null) GPSLocation(best) else GPSLocation(ERROR_NO_LOCATION))
    }
}
