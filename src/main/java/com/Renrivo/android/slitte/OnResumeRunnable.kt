/*
 * Starts or stops two background services based on current state. Each call has its own try block,
 * so a failure in the booking-based unlock service does not stop the beacon service step.
 * Exceptions are only logged, never rethrown.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.data.model.IWeechUnlockException
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler
import com.renrivo.utilities.logger.Log

internal object OnResumeRunnable : Runnable {
    override fun run() {
        try {
            IWeechAutoUnlockServiceHandler.getInstance().startOrStopServiceBasedOnBookings(null)
        } catch (iwEx: IWeechUnlockException) {
            // Bluetooth being off or nearby permissions missing are logged at debug level; any
            // other unlock exception is logged as a warning that includes its msg.
            when (iwEx.type) {
                IWeechUnlockException.Type.BLUETOOTH_OFF, IWeechUnlockException.Type.NEARBY_PERMISSIONS_NOT_GRANTED -> Log.d(
                    SlitteActivity.TAG,
                    iwEx,
                    "startOrStopServiceBasedOnBookings: " + iwEx.type.toString()
                )
                else -> Log.w(
                    SlitteActivity.TAG,
                    iwEx,
                    "startOrStopServiceBasedOnBookings iweech exception, iwEx: " + iwEx.msg
                )
            }
        } catch (ex: Exception) {
            Log.w(SlitteActivity.TAG, ex, "startOrStopServiceBasedOnBookings exception")
        }
        try {
            DetectBeaconServiceHandler.getInstance()?.startOrStopServiceBasedOnSharedPreferences(null, false)
        } catch (ex: Exception) {
            Log.w(
                SlitteActivity.TAG,
                ex,
                "DetectBeaconServiceHandler startOrStopServiceBasedOnSharedPreferences exception"
            )
        }
    }
}
