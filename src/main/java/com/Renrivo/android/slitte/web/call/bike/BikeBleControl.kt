/*
 * Builds one device command from a page's bike call and runs it through the VanMoof module. The
 * command's action list always starts with the authentication action built from authData, followed
 * by the page's actions in their given order. The booking carries the bike id and the web token
 * from LoginManager. The module is called on the main looper, and its progress callback fills the
 * caller's result object with either the bike state or the error before handing it back.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.vanmoof.VanMoofAppSettings
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofModule
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

/**
 * Runs a page's bike actions on the booked bike over BLE (VanMoofModule) once the sharing backend validated the
 * booking: the booking's authData (authKey, userKeyId) is the bike's authentication (action 300), the page's actions
 * ({type, value}) follow in order. The page gets the bike's state when the command finished, or its error.
 */
internal object BikeBleControl {

    /**
     * One settings object serves both the command and the module that executes it.
     */
    private val settings = DeviceCommandSettings(15000, 15000, 15000, 1000, 0,
            BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 0, false)

    fun run(bikeId: String?, authData: JsonElement?, actions: JsonArray, result: BikeControlCallResult,
            callback: Callback<BikeControlCallResult>) {
        // A missing authData, or one that is not a JSON object, gives no auth, so the auth action
        // gets key id 0 and a null key.
        val auth = if (authData != null && authData.isJsonObject) authData.asJsonObject else null
        val deviceActions = ArrayList<DeviceAction>()
        deviceActions.add(DeviceAction(VanMoofActionType.AUTH, auth?.get("userKeyId")?.asInt ?: 0, auth?.get("authKey")?.asString))
        for (action in actions) {
            val a = action.asJsonObject
            // Each page action must be a JSON object with an integer type. A missing value becomes
            // 0, so {type: 5} turns into action 5 with value 0.
            deviceActions.add(DeviceAction(a.get("type").asInt, a.get("value")?.asInt ?: 0))
        }
        // Only the bike id and the web token are set; without a LoginManager instance the token is
        // null.
        val booking = DeviceBooking(null, bikeId, null, LoginManager.getInstance()?.webToken, 0L, 0L)
        val command = DeviceCommand(booking, deviceActions, settings)

        // the BLE layer works on the main looper
        Handler(Looper.getMainLooper()).post {
            // The module is asked for with a new DeviceControlApp and VanMoofAppSettings on every
            // run.
            VanMoofModule.getInstance(DeviceControlApp(SlitteApp.appContext!!), VanMoofAppSettings(), settings)
                    .executeCommand(command, object : DeviceCommandCallback {
                        override fun onProgressChanged(progress: DeviceProgress?) {
                            // Only a finished or a failed command answers the page; every other
                            // progress report is ignored.
                            when (progress?.progressType) {
                                ProgressType.ON_COMMAND_FINISHED -> {
                                    // A device without VanMoofData still answers, with all three
                                    // map values null.
                                    val data = progress.device?.data as? VanMoofData
                                    result.bikeData = mapOf("unlocked" to data?.unlocked, "lightMode" to data?.lightMode,
                                            "powerLevel" to data?.powerLevel)
                                    callback.callback(result)
                                }
                                ProgressType.ON_COMMAND_ERROR -> {
                                    val e = progress.deviceException
                                    // A failure that carries no exception is reported as
                                    // UNHANDLED_EXCEPTION with an empty message.
                                    result.bikeException = BikeControlCallResult.BikeException(
                                            (e?.exceptionType ?: ProgressErrorType.UNHANDLED_EXCEPTION).numVal, e?.message ?: "")
                                    callback.callback(result)
                                }
                                else -> {
                                }
                            }
                        }
                    })
        }
    }
}
