/*
 * Bridges the backend's create-lock answer to the BLE assembly of the lock. onResponseReceived
 * joins the returned keys into one ASSEMBLE action and runs it on the main looper. onError hands
 * the backend's exception straight to the factory's error path. The factory supplies the booking,
 * the command settings and the log tag. AssembleLockProgressCallback, given this object and both
 * keys, reports the assembly's progress to the page through callback.
 */
package com.Renrivo.android.slitte.web.call

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.vianslock.ViansLockModule
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * The lock backend's answer to creating a Vians lock. A backend error goes to the page as an
 * error result. With the new keys the lock itself is assembled over BLE (ViansLockModule, booking
 * [ChaynsViansLockAssembleFactory.getBleLockModuleBooking], settings
 * [ChaynsViansLockAssembleFactory.moduleCommandSettings]); its progress goes to the page through
 * [AssembleLockProgressCallback].
 */
internal class AssembleLockCreateCallback(
        internal val factory: ChaynsViansLockAssembleFactory,
        internal val callback: Callback<AssembleViansLockResult>,
        private val lockId: String,
        private val lockName: String
) : CreateLockCallback {

    override fun onResponseReceived(response: RemoteLockCreateResponse) {
        Log.d(factory.TAG, "lock created, assembling it over BLE", LogData().add("lockId", lockId).add("lockName", lockName))
        // Absent keys default to empty strings, so the action always gets a string payload.
        val authKey = response.authKey ?: ""
        val unlockKey = response.unlockKey ?: ""
        // The payload is the auth key followed by the unlock key with no separator: keys "ab" and
        // "cd" give "abcd".
        val command = DeviceCommand(factory.getBleLockModuleBooking(lockId, lockName),
                listOf(DeviceAction(ViansLockModule.ASSEMBLE, 0, authKey + unlockKey)), factory.moduleCommandSettings)
        // the BLE layer works on the main looper
        Handler(Looper.getMainLooper()).post {
            // appContext is asserted non-null, so this step needs the application context to be
            // set. The progress callback receives both keys separately from the command.
            ViansLockModule.getInstance(DeviceControlApp(SlitteApp.appContext!!), factory.moduleCommandSettings)
                    .executeCommand(command, AssembleLockProgressCallback(this, unlockKey, authKey))
        }
    }

    override fun onError(exception: BleLockException) {
        // Backend failures never reach the BLE layer; the exception goes to the page unchanged as
        // the factory's error result.
        factory.returnErrorCallback(callback, exception)
    }
}
