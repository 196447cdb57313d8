/*
 * Singleton that starts the beacon search only when the user opted in and Bluetooth is on; stop
 * passes straight to BeaconLocationManager.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager

/**
 * Switches the beacon search of the running app on and off: on start it asks for the missing
 * permissions (location, Nearby) once the user allowed beacon locations, then starts the search.
 */
class BeaconHandler private constructor() {

    fun start(activity: Activity?) {
        if (!BeaconLocationManager.isPreferenceSet || !BluetoothManager.getInstance().isBluetoothEnabled()) {
            return
        }
        // A true result from init is taken as the search having started. Permissions are requested
        // only when init fails, and init is retried once the callback reports them granted.
        if (BeaconLocationManager.init()) {
            return
        }
        BeaconLocationManager.requestAllPermissions(activity, ICallback { granted ->
            if (granted) {
                BeaconLocationManager.init()
            }
        })
    }

    fun stop() {
        BeaconLocationManager.stop()
    }

    companion object {
        private val INSTANCE = BeaconHandler()

        @JvmStatic
        fun getInstance(): BeaconHandler = INSTANCE
    }
}
