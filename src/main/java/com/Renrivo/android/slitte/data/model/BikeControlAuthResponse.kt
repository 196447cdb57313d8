/*
 * Gson reads the bike backend's answer into authData, kept as raw JSON, and toString writes the
 * object back to JSON. Callback hands either the response or a BikeException to whoever waits for
 * the booking check.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The bike backend's answer to a booking check: the authorization data for the bike.
 */
class BikeControlAuthResponse {

    @SerializedName("authData")
    val authData: JsonElement? = null

    override fun toString(): String = Gson().toJson(this)

    interface Callback {
        fun onResponseReceived(response: BikeControlAuthResponse?)
        fun onError(exception: BikeControlCall.BikeControlCallResult.BikeException)
    }
}
