/*
 * Gson maps the heater backend's key and data strings onto this immutable pair, and toString
 * writes it back to JSON. Callback passes either the response or a HeaterException to the caller
 * that asked for authorization.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The heater backend's authorization: the [key] for the heater and the [data] to send it.
 */
class HeaterControlAuthResponse(
    @SerializedName("key") val key: String?,
    @SerializedName("data") val data: String?
) {
    override fun toString(): String = Gson().toJson(this)

    interface Callback {
        fun onResponseReceived(response: HeaterControlAuthResponse?)
        fun onError(exception: HeaterControlCall.HeaterControlResult.HeaterException)
    }
}
