/*
 * Turns progress events from a device command into AssembleViansLockResult updates and passes them
 * to the outer callback of AssembleLockCreateCallback. Every result it sends carries the new
 * unlock and auth keys given at construction. A found device is rejected unless it reports pairing
 * mode, and only error events carry an exception.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData
import com.renrivo.utilities.logger.Log

internal class AssembleLockProgressCallback(private val outer: AssembleLockCreateCallback, private val newUnlockKey: String, private val newAuthKey: String): DeviceCommandCallback {

    override fun onProgressChanged(progress: DeviceProgress?) {
        // A null event is dropped and no result is sent.
        if (progress == null) return
        Log.v(outer.factory.TAG, "executeCommand, progressType: " + progress.progressType)
        val type: AssembleViansLockResult.ProgressType
        // Several library types can map to one result type: ON_CONNECTED and ON_CONNECTION_READY
        // both become CONNECTED. Any type not listed returns early, so it produces no callback.
        when (progress.progressType) {
            ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> type = AssembleViansLockResult.ProgressType.CONNECTED
            ProgressType.ON_SCAN_STARTED -> type = AssembleViansLockResult.ProgressType.SEARCHING
            ProgressType.ON_COMMAND_FINISHED -> type =
                AssembleViansLockResult.ProgressType.COMMAND_EXECUTED
            ProgressType.ON_DEVICE_FOUND -> {

                // check that the paring button is pressed
                var paringOk = false
                // The pairing flag stays false when the device, its data or its pairingMode is
                // null, so missing information counts as the button not being pressed.
                if (progress.device?.data != null) {
                    val lockData = progress.device!!.data as ViansLockData
                    if (lockData.pairingMode != null) paringOk = lockData.pairingMode!!
                }
                if (!paringOk) {
                    // The exception is thrown instead of reporting FOUND, so no result is sent for
                    // this event.
                    throw DeviceException(
                        ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED,
                        "the pairing button was not pressed"
                    )
                }
                type = AssembleViansLockResult.ProgressType.FOUND
            }
            ProgressType.ON_CONNECTING -> type =
                AssembleViansLockResult.ProgressType.CONNECTING
            ProgressType.ON_COMMAND_ERROR -> type = AssembleViansLockResult.ProgressType.ERROR
            else -> return
        }
        var bleLockException: BleLockException? = null
        // Only ERROR results get a lockException. If the event has no deviceException,
        // lockException stays null.
        if (type == AssembleViansLockResult.ProgressType.ERROR) {
            progress.deviceException?.let {
                bleLockException = BleLockException(
                    it.exceptionType.numVal,
                    if(it.message != null) it.message else it.exceptionType.toString()
                )
            }
        }
        val result = AssembleViansLockResult()

        // The keys are set on every result, whichever event produced it.
        result.unlockKey = newUnlockKey
        result.authKey = newAuthKey
        result.progressType = type.value
        result.lockException = bleLockException
        outer.callback.callback(result)
    }
}
