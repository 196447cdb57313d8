/*
 * Gson fills the booking end and the raw authorization JSON; both stay null when the backend
 * leaves them out. toString writes the object as JSON. Callback also reports whether the request
 * was a multi-device search, and its onError may get a null exception.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The lock backend's authorization to open a lock: the authorization data for the lock and the
 * end of the booking (UTC s) it is valid for.
 */
class RemoteLockAuthResponse {

    @SerializedName("bookingEndTimestamp")
    val bookingEndTimestamp: Long? = null

    @SerializedName("authData")
    val authData: JsonElement? = null

    override fun toString(): String = Gson().toJson(this)

    interface Callback {
        fun onResponseReceived(isMultiSearch: Boolean, response: RemoteLockAuthResponse?)
        fun onError(be: BleLockActionCall.BleLockActionResult.BleLockException?)
    }
}
