/*
 * Holds a ccAction JSON payload and hands it to the running SlitteActivity as a JSON string extra
 * keyed by INTENT_CC_ACTION_RESULT.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import android.content.Intent
import android.os.Bundle

import com.Renrivo.android.slitte.SlitteActivity
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

class CCAction : BeaconAction() {

    class CCActionResultWrapper (val ccAction: JsonElement?) {

    }

    @SerializedName("ccAction")
    var ccAction: JsonElement? = null
        private set

    fun executeCC() {
        val instance = SlitteActivity.instance
        val bundle = Bundle()
        // Nothing is sent when the payload is absent or when SlitteActivity.instance is null.
        if (ccAction == null) {
            return
        }
        bundle.putString(INTENT_CC_ACTION_RESULT, BaseUtil.gson.toJson(ccAction))
        val res = Intent()
        res.putExtras(bundle)
        instance?.sendQRScannerResult(res)
    }

    companion object {
        const val INTENT_CC_ACTION_RESULT = "INTENT_CC_ACTION_RESULT"
    }
}
