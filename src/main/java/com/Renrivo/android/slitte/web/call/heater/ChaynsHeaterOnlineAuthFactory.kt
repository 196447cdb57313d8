/*
 * Obtains a heater-control authorization for a HeaterControlCall and reports it through a
 * HeaterControlAuthResponse.Callback. executeAuth takes one of three paths: multi-search calls get
 * a null response at once, QA calls get a fixed response after logging the user, and all other
 * calls start a worker thread. That thread POSTs the call's request body, converted by
 * getJsonBody, to a URL built from the device id and auth type, using the login web token as a
 * bearer token. It then maps the JSON reply, or the HTTP failure, onto the callback, and
 * callbackError wraps every failure as a HeaterException carrying a ProgressErrorType number.
 * Callers get the callback on their own thread for the first two paths and on the worker thread
 * otherwise.
 */
package com.Renrivo.android.slitte.web.call.heater

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class ChaynsHeaterOnlineAuthFactory {
    val TAG: String = ChaynsHeaterOnlineAuthFactory::class.java.simpleName

    private val AUTH_URL_PREFIX_QA = ""
    private val AUTH_URL_PREFIX_LIVE = ""

    private val gson = Gson()


    private fun getBackendUrlPrefix(qa: Boolean): String {
        return if (qa) AUTH_URL_PREFIX_QA else AUTH_URL_PREFIX_LIVE
    }

    /**
     * Joins the prefix, "/id/", the heater id and the auth query; for heater id "abc" and authType
     * 2, the part after the prefix is "/id/abc?authType=2".
     */
    private fun getAuthUrlByHeaterId(heaterId: String, authType: Int, qa: Boolean): String {
        return getBackendUrlPrefix(qa) + "/id/" + heaterId + getAuthQueryParameter(authType);
    }

    private fun getAuthQueryParameter(authType: Int): String {
        return "?authType=" + authType
    }

    /**
     * Round-trips requestBody through Gson into an org.json JSONObject, the type JsonObjectRequest
     * takes. Returns null when there is no body, or when the Gson output is not a JSON object and
     * the JSONObject constructor throws; executeAuth then sends an empty object.
     */
    fun getJsonBody(call: HeaterControlCall): JSONObject? {
        return if (call.requestBody != null) {
            try {
                JSONObject(gson.toJson(call.requestBody))
            } catch (ex: Exception) {
                Log.w(TAG, "bikeControl, failed to parse requestBody to json")
                null
            }
        } else null
    }

    fun executeAuth(call: HeaterControlCall, callback: HeaterControlAuthResponse.Callback) {
        // Multi-search calls skip authentication entirely, and the callback receives null
        // synchronously on the caller's thread.
        if (call.multiSearch) {
            callback.onResponseReceived(null)
            return
        }
        if (call.qa) {
            // QA: no backend request, answer with a fixed auth response
            val data = LogData()
            data.add("heaterDeviceId", call.deviceId)
            data.add("firstName", LoginManager.getInstance()?.firstName)
            data.add("lastName", LoginManager.getInstance()?.lastName)
            data.add("tobitUserID", LoginManager.getInstance()?.tobitUserID)
            data.add("personID", LoginManager.getInstance()?.personID)
            Log.w(TAG, "HeaterControl, QA-URL for authentication is used", data)
            // Delivered synchronously on the caller's thread, so in QA mode no web token is read
            // and no request is made.
            callback.onResponseReceived(HeaterControlAuthResponse("T2Kd", null))
            return
        }
        // Built before the thread starts; because the QA branch has already returned, qa is always
        // false here and the live prefix is chosen.
        val authUrl = getAuthUrlByHeaterId(call.deviceId, call.authType, call.qa)
        Thread {
            // Every log entry below uses this start time, so each outcome records its elapsed
            // milliseconds.
            val startTime = System.currentTimeMillis()
            try {
                val webToken = LoginManager.getInstance()?.webToken
                // A missing or empty token fails before any queue exists, so nothing needs to be
                // stopped on this path.
                if (webToken.isNullOrEmpty()) {
                    callback.onError(
                        HeaterControlCall.HeaterControlResult.HeaterException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            "no access token"
                        )
                    )
                    return@Thread
                }
                // Each executeAuth runs on a fresh thread, so Looper.prepare is called only once
                // per thread, as it requires.
                Looper.prepare()
                // A private queue for this one request; the finally below stops it on every
                // outcome, including timeout, so its dispatcher threads do not outlive the call.
                val queue = Volley.newRequestQueue(SlitteApp.getAppContext())
                val future = RequestFuture.newFuture<JSONObject>()
                val body = getJsonBody(call) ?: JSONObject()
                // The future serves as both listener and error listener: success completes get()
                // with the JSONObject, and a VolleyError surfaces as an ExecutionException whose
                // cause is that error.
                val jsonRequest = object : JsonObjectRequest(Request.Method.POST, authUrl, body, future, future) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        // The returned map holds only this bearer header, built from the token
                        // read above.
                        headers["Authorization"] = "Bearer $webToken"
                        return headers
                    }
                }
                queue.add(jsonRequest)
                val response = try {
                    // Blocks for up to 15 seconds; a TimeoutException is not an
                    // ExecutionException, so it ends in the generic Exception handler as
                    // AUTHENTICATE_ERROR.
                    future.get(15000, TimeUnit.MILLISECONDS)
                } finally {
                    queue.stop()
                }
                // Converts the org.json reply into Gson's tree first, then maps that tree onto
                // HeaterControlAuthResponse.
                val jsonElement = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)
                val authResponse = BaseUtil.gson.fromJson(jsonElement, HeaterControlAuthResponse::class.java)
                if (authResponse == null) {
                    callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, "no auth response received")
                    return@Thread
                }
                val data = LogData()
                data.add("execTime", "${System.currentTimeMillis() - startTime} ms")
                data.add("heaterControlAuthResponse", authResponse.toString())
                data.add("authType", call.authType)
                Log.d(TAG, "heaterControl, auth OK", data)
                callback.onResponseReceived(authResponse)
            } catch (e: ExecutionException) {
                val cause = e.cause
                val data = LogData()
                data.add("execTime", "${System.currentTimeMillis() - startTime} ms")
                // isAssignableFrom accepts every VolleyError subclass. Errors without a
                // networkResponse, such as failures before any HTTP reply, skip the status
                // mapping.
                if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                    val ve = cause as VolleyError
                    if (ve.networkResponse != null) {
                        val statusCode = ve.networkResponse.statusCode
                        var errorMsg: String? = null
                        data.add("httpStatusCode", statusCode)
                        try {
                            // If decoding the body throws, errorMsg stays null and each branch
                            // below falls back to its fixed text.
                            errorMsg = String(ve.networkResponse.data, Charsets.UTF_8)
                        } catch (e2: Exception) {
                            Log.w(TAG, e2, "failed to parse errorMsg", data)
                        }
                        // Order matters: 401, 403, 404 and 409 are tested before the 400..499
                        // range so they get their own error type or log text. For example, 418
                        // reaches the range check and, with no readable body, yields "client error
                        // (httpStatus:418)".
                        if (statusCode == 401 || statusCode == 403) {
                            Log.w(TAG, "heaterControlFactory, unauthorized", data)
                            callbackError(callback, ProgressErrorType.UNAUTHORIZED, errorMsg ?: "unauthorized")
                            return@Thread
                        }
                        if (statusCode == 404) {
                            Log.w(TAG, "heaterControlFactory, auth error", data)
                            callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, errorMsg ?: "not found (404)")
                            return@Thread
                        }
                        if (statusCode == 409) {
                            Log.w(TAG, "heaterControlFactory, auth error", data)
                            callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, errorMsg ?: "conflict (409)")
                            return@Thread
                        }
                        if (statusCode in 400..499) {
                            Log.w(TAG, "heater auth, client error", data)
                            callbackError(
                                callback,
                                ProgressErrorType.AUTHENTICATE_ERROR,
                                errorMsg ?: "client error (httpStatus:$statusCode)"
                            )
                            return@Thread
                        }
                        // 503 always reports this fixed text and ignores any server body.
                        if (statusCode == 503) {
                            Log.w(TAG, "heater auth, service unavailable", data)
                            callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, "service unavailable (503)")
                            return@Thread
                        }
                    }
                }
                // Reached for non-Volley causes, for missing network responses and for statuses
                // with no branch, such as 500; all of these yield AUTHENTICATE_ERROR with an empty
                // message.
                Log.w(TAG, e, "authenticateUser error, executionException", data)
                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
            } catch (e: JSONException) {
                val data = LogData()
                data.add("execTime", "${System.currentTimeMillis() - startTime} ms")
                Log.w(TAG, e, "invalid json body received", data)
                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
            } catch (e: Exception) {
                val data = LogData()
                data.add("execTime", "${System.currentTimeMillis() - startTime} ms")
                Log.w(TAG, e, "authenticateUser error", data)
                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
            }
        }.start()
    }

    /**
     * Every error path funnels through here. The default message is empty, and the error type is
     * passed as its numVal.
     */
    fun callbackError(callback: HeaterControlAuthResponse.Callback, exType: ProgressErrorType, exMessage: String = ""){
        val exception = HeaterControlCall.HeaterControlResult.HeaterException(
            exType.numVal,
            exMessage
        )
        callback.onError(exception)
    }
}
