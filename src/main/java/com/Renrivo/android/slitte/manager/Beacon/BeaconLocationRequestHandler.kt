/*
 * Sends detected beacons to a fixed web endpoint as a JSON POST and reports the outcome through a
 * callback. The public method serializes the request with Gson, then starts a worker thread that
 * posts it through one shared Volley queue and blocks on a RequestFuture for up to ten seconds. A
 * JSON array reply is parsed into response objects, and each is stamped with the request's trigger
 * and an event type derived from the sent beacons. The finally block picks onSuccess or onError
 * from a success flag, so callbacks for a started request run on the worker thread, not the
 * caller's.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.helpers.CustomJsonRequest
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.net.HttpURLConnection
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BeaconLocationRequestHandler {
    private val gson = Gson()

    /**
     * onSuccess can receive null, for example when parsing is not required and Gson throws on the
     * reply: the flag is already true, the array is still null, and null is passed on.
     */
    interface Callback {
        fun onSuccess(response: Array<BeaconLocationResponse>?)
        fun onError()
    }

    /**
     * Returns at once; the result arrives only through the callback.
     */
    fun sendDetectedBeacons(requestBody: BeaconLocationRequest, parseResponseRequired: Boolean, callback: Callback) {
        sendDetectedBeacons(requestBody, requestBeaconActionUrl, parseResponseRequired, callback)
    }

    private fun sendDetectedBeacons(requestBody: BeaconLocationRequest, url: String, parseResponseRequired: Boolean, callback: Callback) {
        val logData = LogData()
        try {
            // The Gson string is re-read into a JSONObject because the request class takes a
            // JSONObject body; a JSONException here calls onError synchronously on the caller's
            // thread.
            val jsonBodyStr = gson.toJson(requestBody)
            val jsonBody = JSONObject(jsonBodyStr)
            logData.add(
                "jsonBodyStr",
                jsonBodyStr)
            // Each call starts its own thread, so overlapping calls run in parallel against the
            // same queue.
            object : Thread() {
                override fun run() {
                    // Both values are set inside the try blocks and read only in finally to choose
                    // which callback fires.
                    var finishedSuccessful = false
                    var beaconLocationResponses: Array<BeaconLocationResponse>? = null
                    try {
                        val startTimestamp = System.currentTimeMillis()
                        try {
                            // One request queue is shared by all calls and created on first use.
                            val requestQueue = sharedRequestQueue
                            val requestFuture = RequestFuture.newFuture<JSONArray>()
                            // The future serves as both the success and the error listener, so
                            // get() either returns the array or throws an ExecutionException
                            // wrapping the Volley error.
                            requestQueue.add(object : CustomJsonRequest(
                                Request.Method.POST,
                                url,
                                jsonBody,
                                requestFuture,
                                requestFuture) {
                                // Headers are built when Volley asks for them, so the token
                                // current at send time is used.
                                override fun getHeaders(): MutableMap<String, String> {
                                    val headers = HashMap<String, String>()
                                    headers["Authorization"] = "Bearer " + LoginManager.instance?.webToken
                                    return headers
                                }
                            })

                            // Waits at most 10000 ms; a timeout or interrupt falls to the generic
                            // catch below, leaving the flag false so onError fires.
                            val response = requestFuture.get(10000, TimeUnit.MILLISECONDS)

                            try {
                                val responseString = response.toString()
                                // without required parsing any received response counts as success
                                finishedSuccessful = !parseResponseRequired
                                if (!StaticMethods.isNullOrEmpty(responseString)) {
                                    val responseJsonElement = gson.fromJson(responseString, JsonElement::class.java)
                                    logData.add("respStr", responseString)
                                    beaconLocationResponses = gson.fromJson(responseJsonElement, Array<BeaconLocationResponse>::class.java)
                                    // An empty array still counts as success, and onSuccess gets
                                    // the empty array.
                                    if (beaconLocationResponses.isEmpty()) {
                                        Log.v(TAG, "no beacon response received", logData)
                                    } else {
                                        logData.add(
                                            "execTimeOk",
                                            (System.currentTimeMillis() - startTimestamp).toString() + " ms"
                                        )
                                        Log.v(TAG, "request finished", logData)
                                    }

                                    finishedSuccessful = true
                                }
                            } catch (parseException: Exception) {
                                if (parseResponseRequired) {
                                    Log.w(TAG, parseException, "failed to parse response", logData)
                                }
                            }
                        } catch (ex: ExecutionException) {
                            val cause = ex.cause

                            logData.add(
                                "execTimeErr",
                                (System.currentTimeMillis() - startTimestamp).toString() + " ms"
                            )

                            var exceptionHandledAndNoLoggingNeeded = false
                            if (cause is VolleyError) {
                                val volleyError = cause

                                if (volleyError.networkResponse != null) {

                                    val statusCode = volleyError.networkResponse.statusCode
                                    logData.add("httpStatusCode", statusCode)
                                    when (statusCode) {
                                        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                                            LogUtil.w(TAG, "unauthorized", logData)
                                            exceptionHandledAndNoLoggingNeeded = true
                                        }

                                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                                            LogUtil.w(TAG, "server is unavailable (can't exec auth)", logData)
                                            exceptionHandledAndNoLoggingNeeded = true
                                        }
                                    }
                                }
                            }

                            if (!exceptionHandledAndNoLoggingNeeded) {
                                Log.w(TAG, ex, "authenticateUser error", logData)
                            }

                        } catch (ex: Exception) {
                            Log.w(TAG, ex, "authenticateUser error", logData)
                        }
                    } catch (ex: Exception) {
                        Log.w(TAG, ex, "authenticateUser error , unhandled exception", logData)
                    } finally {
                        // Running in finally ensures that exactly one callback fires for every
                        // request that reached the thread, whatever was thrown above.
                        if (finishedSuccessful) {
                            if (beaconLocationResponses != null) {
                                try {
                                    // Each response takes the trigger from the request and an
                                    // event type from the beacons that were sent, so every item in
                                    // the reply gets the same request values.
                                    for (beaconLocationResponse in beaconLocationResponses) {
                                        beaconLocationResponse.trigger = BeaconLocationRequest.Trigger.getByVal(requestBody.trigger)
                                        beaconLocationResponse.setEventTypeByBeaconsFound(requestBody.beacons.toTypedArray())
                                    }
                                } catch (ex2: Exception) {
                                    Log.w(TAG, ex2, "set response values error", logData)
                                }
                            }
                            // Logs the final array, including the trigger and event type just
                            // applied.
                            Log.v(TAG, BaseUtil.gson.toJson(beaconLocationResponses))
                            callback.onSuccess(beaconLocationResponses)
                        } else {
                            callback.onError()
                        }
                    }
                }
            }.start()
        } catch (jsonex: JSONException) {
            Log.w(TAG, jsonex, "sendDetectedBeacons, parse json failed", logData)
            callback.onError()
        } catch (ex: Exception) {
            Log.w(TAG, "request authentication...", logData)
            callback.onError()
        }
    }

    companion object {
         /**
          * Used as the log tag for every message this class writes.
          */
         private val TAG: String = BeaconLocationRequestHandler::class.java.simpleName
        private val requestBeaconActionUrl = "https://webapi.vendor.example/BeaconAdministration/v1/beaconaction"
        /**
         * Created on first use from the application context; Kotlin's default lazy is
         * synchronized, so concurrent worker threads all get the same single queue.
         */
        private val sharedRequestQueue by lazy { Volley.newRequestQueue(SlitteApp.appContext) }
    }


}
