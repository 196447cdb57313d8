/*
 * Routes a page's BLE device calls to the matching backend helper and turns each helper's answer
 * into the page's result type. Lock actions ask ChaynsBleLockAuthHandler for an unlock key. Vians
 * lock assembly is handed to a new ChaynsViansLockAssembleFactory built with this factory. Bikes
 * go through BikeOnlineAuthFactory and then, when actions are given, through BikeBleControl.
 * Heaters go through ChaynsHeaterOnlineAuthFactory. Each success or error branch answers the page
 * once with the auth response or the exception, except the bike path with actions, which passes
 * the callback on to BikeBleControl.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.bike.BikeBleControl
import com.Renrivo.android.slitte.web.call.bike.BikeOnlineAuthFactory
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockAuthHandler
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2
import com.Renrivo.android.slitte.web.call.heater.ChaynsHeaterOnlineAuthFactory
import com.google.gson.JsonElement
import org.json.JSONObject

/**
 * Factory of a page's BLE device calls (locks, bikes, heaters), built around the page's [IChaynsWebView] and handed to the calls
 * router with the other factories. Each call gets its authorization from the device's backend (the lock, sharing or heater
 * backend) and answers the page with it, or with the backend's error.
 */
class ChaynsBleDevicesFactory(internal val webView: IChaynsWebView) : BleDevicesFactory {

    override fun bleLockAction(call: BleLockActionCall, callback: Callback<BleLockActionCall.BleLockActionResult>) {
        // The bundle carries the call's lock data and the request body as JSON text or null. It
        // also carries whether the search spans several devices, decided from lockId and lockName,
        // and the user id held by the auth handler.
        val lockAction = BleLockActionBundle(call.lockId, call.lockName, call.lockType, call.setUnlockKey, call.qa,
                ChaynsBleLockFactoryV2.isMultiDeviceSearch(call.lockId, call.lockName), call.requestBody?.toString(),
                ChaynsBleLockAuthHandler.tobitUserId)
        ChaynsBleLockAuthHandler().requestUnlockKey(lockAction, object : RemoteLockAuthResponse.Callback {
            // isMultiSearch does not affect the answer: the page gets COMMAND_EXECUTED with
            // whatever response arrived, null included.
            override fun onResponseReceived(isMultiSearch: Boolean, response: RemoteLockAuthResponse?) {
                val result = BleLockActionCall.BleLockActionResult()
                result.progressType = BleLockActionCall.BleLockActionResult.ProgressType.COMMAND_EXECUTED.value
                result.authResponse = response
                callback.callback(result)
            }

            override fun onError(be: BleLockActionCall.BleLockActionResult.BleLockException?) {
                val result = BleLockActionCall.BleLockActionResult()
                // The error result carries ERROR together with the exception, which may itself be
                // null.
                result.progressType = BleLockActionCall.BleLockActionResult.ProgressType.ERROR.value
                result.lockException = be
                callback.callback(result)
            }
        })
    }

    override fun assembleViansLock(call: AssembleViansLockCall, callback: Callback<AssembleViansLockCall.AssembleViansLockResult>) {
        // A missing calling code, lock id or lock name becomes an empty string before the assembly
        // starts.
        ChaynsViansLockAssembleFactory(this).assembleLock(callback, call.callingCode ?: "", call.lockId ?: "", call.lockName ?: "")
    }

    override fun bikeControl(call: BikeControlCall, callback: Callback<BikeControlCall.BikeControlCallResult>) {
        // Only a JSON object body is passed on; any other body, or none, goes as null (see
        // jsonObject).
        BikeOnlineAuthFactory().executeAuth(call.multiSearch, call.authType, call.bikeId, jsonObject(call.requestBody), call.qa,
                object : BikeControlAuthResponse.Callback {
                    override fun onResponseReceived(response: BikeControlAuthResponse?) {
                        val result = BikeControlCall.BikeControlCallResult()
                        result.authResponse = response
                        // the booking is valid: the page's actions run on the bike over BLE
                        val actions = call.actions
                        // Without a response, or with a null or empty action list, the page gets
                        // the auth result alone. Otherwise BikeBleControl receives the bike id,
                        // the response's authData, the actions, the result and the page's
                        // callback.
                        if (response != null && actions != null && actions.size() > 0) {
                            BikeBleControl.run(call.bikeId, response.authData, actions, result, callback)
                            return
                        }
                        callback.callback(result)
                    }

                    override fun onError(exception: BikeControlCall.BikeControlCallResult.BikeException) {
                        val result = BikeControlCall.BikeControlCallResult()
                        result.bikeException = exception
                        callback.callback(result)
                    }
                })
    }

    override fun heaterControl(call: HeaterControlCall, callback: Callback<HeaterControlCall.HeaterControlResult>) {
        // The whole call goes to the heater helper; its response or exception is wrapped unchanged
        // in a HeaterControlResult.
        ChaynsHeaterOnlineAuthFactory().executeAuth(call, object : HeaterControlAuthResponse.Callback {
            override fun onResponseReceived(response: HeaterControlAuthResponse?) {
                val result = HeaterControlCall.HeaterControlResult()
                result.authResponse = response
                callback.callback(result)
            }

            override fun onError(exception: HeaterControlCall.HeaterControlResult.HeaterException) {
                val result = HeaterControlCall.HeaterControlResult()
                result.heaterException = exception
                callback.callback(result)
            }
        })
    }

    /**
     * Converts a Gson element to org.json through its JSON text: an object such as {"a":1} becomes
     * a JSONObject, while null, arrays and primitives give null.
     */
    private fun jsonObject(element: JsonElement?): JSONObject? =
            if (element != null && element.isJsonObject) JSONObject(element.toString()) else null
}
