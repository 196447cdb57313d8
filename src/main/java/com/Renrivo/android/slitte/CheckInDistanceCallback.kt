/*
 * Turns a GPS reading into a check-in answer for callback. A reading with an error code yields
 * false, and a reading within the configured maximum check-in distance of placeLocation yields
 * true.
 */
package com.Renrivo.android.slitte

import android.location.Location
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.utilities.logger.Log

internal class CheckInDistanceCallback<T>(private val callback: IValueCallback<Boolean>, private val placeLocation: Location) : IValueCallback<GPSManager.GPSLocation> {

    override fun callback(currentLocation: GPSManager.GPSLocation) {
        if (currentLocation.errorCode != null) {
            Log.v(SlitteActivity.TAG, "Keine Location verfügbar")
            callback.callback(false)
            return
        }
        // A distance exactly equal to the limit counts as in range; a reading farther away passes
        // no value on.
        if (currentLocation.distanceTo(placeLocation) <= SettingsManager.getINSTANCE().maxCheckInDistance) {
            callback?.callback(true)
        }
    }
}
