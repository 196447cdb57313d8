/*
 * Handles a page's beacon-detection call in two steps. The search is saved through the singleton
 * DetectBeaconServiceHandler, then the service is started or stopped from the saved settings and
 * the page gets true. Any throwable while saving, including a missing handler instance, ends the
 * call with false before the service is touched.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.BeaconFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.renrivo.utilities.logger.Log

/**
 * Factory of a page's beacon calls, handed to the calls router with the other factories. It
 * needs no web view: a page's background beacon search is saved and the beacon service started
 * (or stopped, for a cancelled search) from it; the answer tells whether the search was saved.
 */
class ChaynsBeaconFactory : BeaconFactory {

    override fun detectBeacons(call: DetectBeaconsCall, callback: Callback<Boolean>) {
        val handler = DetectBeaconServiceHandler.getInstance()
        try {
            // The !! throws when getInstance gives null, and the catch below turns that into a
            // false answer.
            handler!!.saveBeaconSearch(call)
        } catch (e: Throwable) {
            Log.w(TAG, e, "detectBeacons, search not saved")
            // False means the search was not saved; the service is left in whatever state it had.
            callback.callback(false)
            return
        }
        // a new search restarts a running service, so it subscribes to the new beacons
        handler.startOrStopServiceBasedOnSharedPreferences(SlitteActivity.instance, true)
        callback.callback(true)
    }

    companion object {
        private const val TAG = "ChaynsBeaconFactory"
    }
}
