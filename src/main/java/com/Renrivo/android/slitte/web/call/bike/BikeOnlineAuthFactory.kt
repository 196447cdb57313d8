/*
 * Validates a bike booking with a sharing backend and reports either the parsed auth response or a
 * typed error to a callback. `executeAuth` is the only public entry point. The private helpers
 * build the URL from a QA or live prefix, a bike id path segment and an authType query parameter.
 * The request is a POST with the user's web token as a bearer header. It runs on a new background
 * thread, which blocks on a `RequestFuture` for up to 15 seconds and then stops its own Volley
 * queue. HTTP failures are mapped by status code to UNAUTHORIZED or AUTHENTICATE_ERROR, and every
 * other failure becomes AUTHENTICATE_ERROR with an empty message.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class BikeOnlineAuthFactory {

    private val TAG = BikeOnlineAuthFactory::class.java.simpleName

    /**
     * The QA and live prefixes differ in the API version segment as well as the host.
     */
    private val AUTH_URL_PREFIX_QA: String = "https://qa.sharing-api.example/eSharingBackend/v1.0/booking/validate"
    private val AUTH_URL_PREFIX_LIVE: String = "https://live.sharing-api.example/eSharingBackend/v2.0/booking/validate"

    private fun getSharingBackendUrlPrefix(qa:Boolean): String {
        if (qa) return AUTH_URL_PREFIX_QA
        return AUTH_URL_PREFIX_LIVE
    }

    /** @return url like .../booking/validate/id/<bikeId>?authType=...  */
    private fun getAuthUrlByBikeId(bikeId:String?, authType:Int, qa:Boolean): String {
        // Example: bikeId "B7", authType 2 and qa false give the live prefix followed by
        // "/id/B7?authType=2". A null bikeId is concatenated as the text null.
        return getSharingBackendUrlPrefix(qa) + "/id/" + bikeId +  getAuthQueryParameter(authType)
    }

    private fun getAuthQueryParameter(authType:Int): String {
        return "?authType=" + authType
    }

    /**
     * Returns at once, and the outcome arrives later through the callback. Apart from the
     * multi-search shortcut, callbacks run on the worker thread, not on the caller's thread.
     */
    fun executeAuth(isMultiSearch: Boolean, authType: Int, bikeId: String?, requestBody: JSONObject?, qa:Boolean, callback: BikeControlAuthResponse.Callback) {
        // Multi-search skips the request entirely and reports a null response synchronously on the
        // calling thread.
        if (isMultiSearch) {
            callback.onResponseReceived(null)
            return
        }

        // Use of the QA backend is logged as a warning together with the logged-in user's
        // identifying fields. These fields are null if `LoginManager.getInstance()` returns null.
        if(qa) {
            val logData = LogData()
            logData.add("firstName", LoginManager.getInstance()?.firstName)
            logData.add("lastName", LoginManager.getInstance()?.lastName)
            logData.add("tobitUserID", LoginManager.getInstance()?.tobitUserID)
            logData.add("personID", LoginManager.getInstance()?.personID)
            Log.w(TAG, "BikeControl, QA-URL for authentication is used", logData)
        }


        // The URL is built on the caller's thread before the worker starts.
        val url = getAuthUrlByBikeId(bikeId, authType, qa)
        Thread {
            // Used to compute the execTime entry that every outcome below logs.
            val execStartTime = System.currentTimeMillis()
            try {
                val token = LoginManager.getInstance()?.webToken
                // A missing or empty token fails before any network work is done.
                if (token.isNullOrEmpty()) {
                    callback.onError(
                        BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            "no access token"
                        )
                    )
                    return@Thread
                }

                // Each call runs on a freshly created thread, so `prepare` happens once per
                // thread; calling it twice on the same thread would throw.
                Looper.prepare()
                // A new queue is created per call and stopped in the finally below, whether `get`
                // returns, times out or throws.
                val requestQueue = Volley.newRequestQueue(SlitteApp.appContext)
                val future = RequestFuture.newFuture<JSONObject>()
                // A null request body is sent as an empty JSON object.
                val reqBody: JSONObject = requestBody ?: JSONObject()
                // The future serves as both the success and the error listener. A response
                // completes `get()` with the JSONObject, while a Volley error makes `get()` throw
                // an `ExecutionException` wrapping the `VolleyError`.
                val request = object : JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    reqBody,
                    future,
                    future
                ) {
                    // sends the web token as bearer authorization
                    override fun getHeaders(): MutableMap<String, String> {
                        // The token captured here has already passed the non-empty check above.
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = "Bearer $token"
                        return headers
                    }
                }
                requestQueue.add(request)
                // Blocks for up to 15000 ms. A timeout throws `TimeoutException`, which only the
                // generic Exception catch handles.
                val response: JSONObject = try { future.get(15000, TimeUnit.MILLISECONDS) } finally { requestQueue.stop() }
                // The response is parsed into a Gson tree and then mapped onto
                // `BikeControlAuthResponse`. A null mapping result is reported as "no auth
                // response received".
                val jsonElement = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)
                val authResponse =
                    BaseUtil.gson.fromJson(jsonElement, BikeControlAuthResponse::class.java) ?: run {
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "no auth response received"
                            )
                        )
                        return@Thread
                    }

                val logData = LogData()
                logData.add("execTime", "${System.currentTimeMillis() - execStartTime} ms")
                logData.add("BikeControlAuthResponse", authResponse.toString())
                logData.add("authType", authType)
                Log.d(TAG, "bikeControl, auth OK", logData)
                callback.onResponseReceived(authResponse)
            } catch (e: ExecutionException) {
                // The cause is the `VolleyError` delivered to the future's error listener.
                val ex = e.cause

                val logData = LogData()
                logData.add("execTime", "${System.currentTimeMillis() - execStartTime} ms")

                // Only errors that carry an HTTP response get status-specific handling. Errors
                // without one fall through to the generic report below.
                if (ex is VolleyError && ex.networkResponse != null) {
                    val httpStatus = ex.networkResponse.statusCode
                    logData.add("httpStatusCode", httpStatus)
                    var errorMessage: String? = null
                    try {
                        // The server's error body, decoded as UTF-8, replaces the default message
                        // text. If decoding fails, the failure is logged and the defaults are
                        // used.
                        errorMessage =
                            ex.networkResponse.data.toString(Charsets.UTF_8)
                    } catch (nfe: Exception) {
                        Log.w(TAG, nfe, "failed to parse errorMsg", logData)
                    }
                    // Order matters: 401/403, 404 and 409 are tested before the 400..499 range so
                    // that they keep their own defaults. For example, 418 yields "client error
                    // (httpStatus:418)".
                    if (httpStatus == 401 || httpStatus == 403) {
                        Log.w(TAG, "bikeControlFactory, unauthorized", logData)
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.UNAUTHORIZED.numVal,
                                errorMessage ?: "unauthorized"
                            )
                        )
                        return@Thread
                    } else if (httpStatus == 404) {
                        Log.w(TAG, "bikeControlFactory, auth error", logData)
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMessage ?: "not found (404)"
                            )
                        )
                        return@Thread
                    } else if (httpStatus == 409) {
                        Log.w(TAG, "bikeControlFactory, auth error", logData)
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMessage ?: "conflict (409)"
                            )
                        )
                        return@Thread
                    } else if (httpStatus in 400..499) {
                        Log.w(TAG, "bike auth, client error", logData)
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMessage ?: "client error (httpStatus:$httpStatus)"
                            )
                        )
                        return@Thread
                    } else if (httpStatus == 503) {
                        Log.w(TAG, "bike auth, service unavailable", logData)
                        callback.onError(
                            BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "service unavailable (503)"
                            )
                        )
                        return@Thread
                    }
                }
                // Reached for 5xx statuses other than 503 and for errors without a network
                // response. These are reported with an empty message.
                Log.w(TAG, e, "authenticateUser error, executionException", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                        ""
                    )
                )
            } catch (e: JSONException) {
                // A JSON failure is reported the same way as the other failures, with only the log
                // text differing.
                val logData = LogData()
                logData.add("execTime", "${System.currentTimeMillis() - execStartTime} ms")
                Log.w(TAG, e, "invalid json body received", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                        ""
                    )
                )
            } catch (e: Exception) {
                // Catches everything else, including timeouts, interruption, Gson errors and any
                // exception thrown from `callback.onResponseReceived`; in that last case `onError`
                // follows the success callback.
                val logData = LogData()
                logData.add("execTime", "${System.currentTimeMillis() - execStartTime} ms")
                Log.w(TAG, e, "authenticateUser error", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                        ""
                    )
                )
            }
        }.start()
    }
}
