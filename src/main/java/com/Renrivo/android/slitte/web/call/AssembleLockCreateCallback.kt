package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * The lock backend's answer to creating a Vians lock. A backend error goes to the page as an
 * error result. With the new keys the lock itself must be paired over BLE (booking
 * [ChaynsViansLockAssembleFactory.getBleLockModuleBooking], settings
 * [ChaynsViansLockAssembleFactory.moduleCommandSettings], progress through
 * [AssembleLockProgressCallback]); the app has no BLE module for Vians locks, so that step is
 * answered with an error result.
 */
internal class AssembleLockCreateCallback(
        internal val factory: ChaynsViansLockAssembleFactory,
        internal val callback: Callback<AssembleViansLockResult>,
        private val lockId: String,
        private val lockName: String
) : CreateLockCallback {

    override fun onResponseReceived(response: RemoteLockCreateResponse) {
        Log.w(factory.TAG, "lock created, but no BLE module for Vians locks",
                LogData().add("lockId", lockId).add("lockName", lockName))
        factory.returnErrorCallback(callback,
                BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "no BLE module for Vians locks"))
    }

    override fun onError(exception: BleLockException) {
        factory.returnErrorCallback(callback, exception)
    }
}
