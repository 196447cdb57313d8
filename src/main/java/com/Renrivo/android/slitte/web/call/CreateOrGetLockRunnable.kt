/*
 * Runs one lock creation with the arguments it was built with, so it can be handed to a background
 * thread and answer through the callback.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback

/**
 * Creates the lock at the lock backend off the main thread (the request blocks until the backend
 * answers); the answer goes to [callback].
 */
internal class CreateOrGetLockRunnable(
        private val factory: ChaynsViansLockAssembleFactory,
        private val lockId: String?,
        private val callback: CreateLockCallback,
        private val callingCode: String,
        private val lockName: String?
) : Runnable {
    override fun run() {
        // The constructor and createLock take the same values in different orders: createLock
        // wants the calling code first, then lock id, lock name and callback.
        factory.createLock(callingCode, lockId, lockName, callback)
    }
}
