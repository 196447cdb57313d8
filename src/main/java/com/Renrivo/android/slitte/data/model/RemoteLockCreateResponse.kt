/*
 * Gson fills the lock id and both keys, each null when missing from the answer. CreateLockCallback
 * hands over a non-null response or a BleLockException.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.google.gson.annotations.SerializedName

/**
 * The lock backend's answer when a lock was created (or found): its id and keys.
 */
class RemoteLockCreateResponse {

    @SerializedName("lockId")
    val lockId: String? = null

    @SerializedName("authKey")
    val authKey: String? = null

    @SerializedName("unlockKey")
    val unlockKey: String? = null

    /**
     * Prints only the lock id and leaves both keys out of the text.
     */
    override fun toString(): String = "RemoteLockCreateResponse(lockId=$lockId)"

    interface CreateLockCallback {
        fun onResponseReceived(response: RemoteLockCreateResponse)
        fun onError(exception: BleLockException)
    }
}
