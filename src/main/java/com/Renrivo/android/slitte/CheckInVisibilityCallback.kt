/*
 * Chains two asynchronous steps. The Boolean visibility result arrives first, and only a true
 * value starts a last-location lookup through GPSManager. That lookup's own lambda then decides
 * the outcome by comparing the distance to placeLocation.
 */
package com.Renrivo.android.slitte

import android.location.Location
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.utilities.logger.Log

/**
 * Reports a check-in permission to callback: false when visibility is not confirmed or no
 * location is known, true only within the configured maximum distance.
 */
internal class CheckInVisibilityCallback<T>(private val callback: IValueCallback<Boolean>, private val placeLocation: Location) : IValueCallback<Boolean?> {

    override fun callback(value: Boolean?) {
        // Null and false are treated alike, so an unknown visibility answers false without
        // touching location services.
        if (value != true) {
            callback.callback(false)
            return
        }
        // A SecurityException from the location request is only printed, so in that case callback
        // receives no answer.
        try {
            GPSManager.getLastLocation { currentLocation ->
                if (currentLocation.errorCode != null) {
                    Log.v(SlitteActivity.TAG, "Keine Location verfügbar")
                    callback.callback(false)
                    return@getLastLocation
                }
                if (currentLocation.distanceTo(placeLocation) <= SettingsManager.getINSTANCE().maxCheckInDistance) {
                    callback.callback(true)
                }
            }
        }catch (e: SecurityException){
            e.printStackTrace()
        }
    }
}
