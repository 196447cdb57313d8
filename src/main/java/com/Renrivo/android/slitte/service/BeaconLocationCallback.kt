/*
 * Passes the server's beacon location responses to BeaconLocationManager; a failed request is only
 * logged.
 */
package com.Renrivo.android.slitte.service

import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.renrivo.utilities.logger.Log

/**
 * Takes the server's answer to the beacons DetectBeaconService found and lets the beacon
 * location manager carry out their actions.
 */
class BeaconLocationCallback : BeaconLocationRequestHandler.Callback {
    override fun onSuccess(response: Array<BeaconLocationResponse>?) {
        // A null response counts as success with nothing to handle and is dropped.
        if (response != null) {
            BeaconLocationManager.handleNetworkResponses(response)
        }
    }

    override fun onError() {
        Log.w("BeaconLocationCallback", "sending the detected beacons failed")
    }
}
