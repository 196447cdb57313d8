/*
 * Requests an unlock key for a BLE lock from a remote lock backend and falls back to a cached key
 * when the request fails. requestUnlockKey wraps the caller's callback, then executeRemoteAuth
 * builds the URL and POSTs the bundle's body with the user's bearer token on a new thread, waiting
 * up to 15 seconds. It then maps the outcome to onResponseReceived or to onError with a
 * ProgressErrorType code. The wrapper stores successful responses in the shared caching factory
 * and, on most errors, answers from a valid cached entry instead. Callbacks run on the worker
 * thread, except the multi-device case, which answers synchronously on the caller's thread.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.utilities.logger.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class ChaynsBleLockAuthHandler {
    val TAG = ChaynsBleLockAuthHandler::class.java.simpleName
    private val gson = Gson()

    /**
     * Removes expired entries from the shared cache before each request, then passes a wrapping
     * callback so that caching and fallback happen around the caller's own callback.
     */
    fun requestUnlockKey(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback) {
        ChaynsBleLockCachingFactory.getInstance().removeExpiredEntries()

        executeRemoteAuth(lockAction, object : RemoteLockAuthResponse.Callback {
            override fun onResponseReceived(isMultiSearch: Boolean, response: RemoteLockAuthResponse?) {
                try {
                    // Only non-null responses are stored, and only if the bundle allows cache use,
                    // so the (true, null) multi-device answer is never cached.
                    if (response != null && lockAction.useCacheEntryIsAllowed()) {
                        ChaynsBleLockCachingFactory.getInstance().addOrUpdateEntry(BleLockCachedEntry(lockAction, response))
                    }

                    // Any exception here, from caching or from the caller's callback, is only
                    // logged and never reaches the caller.
                    callback.onResponseReceived(isMultiSearch, response)

                } catch (e: Exception) {
                    com.renrivo.utilities.logger.Log.w(TAG, e, "onResponseReceived, onError exception")
                }
            }

            override fun onError(be: BleLockActionCall.BleLockActionResult.BleLockException?) {
                try {
                    // an unauthorized result must not fall back to a cached key
                    if (be?.exceptionType != ProgressErrorType.UNAUTHORIZED.numVal && useCachedEntryIfPossible(lockAction, callback)) {
                        return
                    }

                    callback.onError(be)
                } catch (e: Exception) {
                    com.renrivo.utilities.logger.Log.w(TAG, e, "requestUnlockKey, onError exception")
                }
            }

        })
    }

    /**
     * Returns true after answering from a valid cached entry, whose reference time it refreshes.
     * It passes the bundle's isMultiDeviceSearch flag, while a live response always reports false.
     */
    private fun useCachedEntryIfPossible(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback): Boolean {
        val cachedEntry = ChaynsBleLockCachingFactory.getInstance().getValidCachedEntry(lockAction)
        if (cachedEntry != null) {
            ChaynsBleLockCachingFactory.getInstance().updateReferenceTime(cachedEntry)
            val data = com.renrivo.utilities.logger.LogData()
            data.add("lockId", lockAction.lockId.toString())
            com.renrivo.utilities.logger.Log.i(TAG, "ble-lock, using cached entry", data)
            callback.onResponseReceived(lockAction.isMultiDeviceSearch, cachedEntry.authResponse)
            return true
        }
        return false
    }

    private fun executeRemoteAuth(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback) {
        val authUrlByLockId: String
        // The lock id takes precedence over the lock name. When neither is given and the factory
        // reports no multi-device search, the URL is left empty and the request still proceeds.
        when {
            lockAction.lockId.isNullOrEmpty().not() -> authUrlByLockId = getAuthUrlByLockId(lockAction.lockId!!, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
            lockAction.lockName.isNullOrEmpty().not() -> authUrlByLockId = getAuthUrlByLockName(lockAction.lockName!!, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
            ChaynsBleLockFactoryV2.isMultiDeviceSearch(lockAction.lockId, lockAction.lockName).not() -> authUrlByLockId = ""
            else -> {
                // Multi-device search: no network call, answered synchronously with (true, null).
                callback.onResponseReceived(true, null)
                return
            }
        }

        val task = Thread(Runnable {
            val startTime = System.currentTimeMillis()
            try {
                // start request
                Looper.prepare()
                val queue = requestQueue

                // The future is both success and error listener, so get() blocks this thread until
                // Volley delivers. Volley failures arrive as an ExecutionException wrapping a
                // VolleyError, and a timeout reaches the generic catch as AUTHENTICATE_ERROR.
                val future = RequestFuture.newFuture<JSONObject>()

                // A null body sends an empty object; a malformed body string throws JSONException,
                // reported as INVALID_PARAMETER.
                val body = lockAction.requestBody?.let { JSONObject(it) } ?: JSONObject()

                val request = object : JsonObjectRequest(
                    Method.POST, authUrlByLockId, body,
                    future, future
                ) {
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        // The token is read each time Volley asks for headers, so the current
                        // login is used.
                        headers["Authorization"] = "Bearer " + LoginManager.getInstance()!!.webToken
                        return headers
                    }
                }

                queue.add(request)

                // wait for response
                val jsonResponse = future.get(15000, TimeUnit.MILLISECONDS)

                // decode response
                val json = BaseUtil.gson.fromJson(jsonResponse.toString(), JsonElement::class.java)
                val response = BaseUtil.gson.fromJson(json, RemoteLockAuthResponse::class.java)

                // A decode that yields null is treated as a failed authentication with an empty
                // message.
                if (response == null) {
                    com.renrivo.utilities.logger.Log.w(TAG, "no auth response received")
                    callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
                    return@Runnable
                }

                LogUtil.d(TAG, "execTime: " + " " + (System.currentTimeMillis() - startTime) + " ms" + ", RemoteLockAuthResponse: " + response.toString())

                // response given to call
                callback.onResponseReceived(false, response)

            } catch (e: ExecutionException) {

                // Stays -1 when Volley has no network response, for example on a connection
                // failure, and is only logged.
                var httpStatusCode = -1

                if (e.cause != null && VolleyError::class.java.isAssignableFrom(e.cause!!.javaClass)) {
                    val volleyError = e.cause as VolleyError
                    if (volleyError.networkResponse != null) {

                        httpStatusCode = volleyError.networkResponse.statusCode

                        var errorMsg: String? = null
                        try {
                            // Decodes the error body as UTF-8. If that throws, errorMsg stays null
                            // and the defaults below are used.
                            errorMsg = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        } catch (ex: Exception) {
                            LogUtil.w(TAG, ex, "failed to parse errorMsg")
                        }

                        // Checked before the 4xx range so that 401 and 403 become UNAUTHORIZED,
                        // which blocks the cache fallback in requestUnlockKey.
                        if (httpStatusCode == 401 || httpStatusCode == 403) {
                            LogUtil.w(TAG, "remoteLock, unauthorized (httpStatus: $httpStatusCode)")
                            callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.UNAUTHORIZED.numVal, errorMsg
                                    ?: ""))
                            return@Runnable
                        }

                        // Checked before the 4xx range only to get its own default message; its
                        // code is the same AUTHENTICATE_ERROR.
                        if (httpStatusCode == 409) {
                            LogUtil.w(TAG, "remoteLock, conflict (httpStatus: $httpStatusCode)")
                            callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorMsg
                                    ?: "conflict (409)"))
                            return@Runnable
                        }


                        // Example: a 404 with body "x" gives AUTHENTICATE_ERROR with message "x";
                        // if decoding the body fails, the message is "client error
                        // (httpStatus:404)".
                        if (400 <= httpStatusCode && httpStatusCode <= 499) {
                            LogUtil.w(TAG, "remoteLock, client error (httpStatus: $httpStatusCode)")
                            callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorMsg
                                    ?: "client error (httpStatus:$httpStatusCode)"))
                            return@Runnable
                        }

                        // A 503 ignores the response body. Other 5xx codes fall through to the
                        // generic log and get an empty message.
                        if (httpStatusCode == 503) {
                            Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)")
                            callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, "service unavailable (503)"))
                            return@Runnable
                        }
                    }
                }

                com.renrivo.utilities.logger.Log.w(TAG, e, "authenticateUser error , executionException", LogUtil.createLogData("execTime: " + " " + (System.currentTimeMillis() - startTime) + " ms: , httpStatusCode: $httpStatusCode"))

                callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))

            } catch (e: JSONException) {
                com.renrivo.utilities.logger.Log.w(TAG, e, "invalid json body required", LogUtil.createLogData("execTime: " + " " + (System.currentTimeMillis() - startTime) + " ms"))
                callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, ""))
            } catch (e: Exception) {
                com.renrivo.utilities.logger.Log.w(TAG, e, "authenticateUser error", LogUtil.createLogData("execTime: " + " " + (System.currentTimeMillis() - startTime) + " ms"))
                callback.onError(BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
            }
        })

        // One unpooled thread per request; the method returns right away and the result arrives
        // through the callback.
        task.start()
    }

    private fun getAuthUrlByLockId(lockId: String, lockType: Int, setUnlockKey: Boolean, qa: Boolean): String {
        // The lock id is inserted into the path as given, and the query string is added only when
        // it is non-empty.
        return getRemoteLockBackendUrlPrefix(qa) + "/id/" + lockId + "/open" + getAuthQueryParameter(lockType, setUnlockKey)
    }

    private fun getAuthUrlByLockName(lockName: String, lockType: Int, setUnlockKey: Boolean, qa: Boolean): String {
        return getRemoteLockBackendUrlPrefix(qa) + "/name/" + lockName + "/open" + getAuthQueryParameter(lockType, setUnlockKey)
    }

    private fun getAuthQueryParameter(lockType: Int, setUnlockKey: Boolean): String {

        // Starts as "?" so that a length above 1 means some parameter was added.
        var retValue = "?"
        if (lockType != LOCK_TYPE__BOTH)
            retValue += "lockType=$lockType"

        if (setUnlockKey) {
            if (retValue.length > 1) retValue += "&"
            retValue += "setUnlockKey=$setUnlockKey"
        }

        // Examples: (0, false) gives "", (1, false) gives "?lockType=1", (0, true) gives
        // "?setUnlockKey=true", and (2, true) gives "?lockType=2&setUnlockKey=true".
        if (retValue.length > 1) return retValue
        return ""
    }

    /**
     * The qa flag chooses between the QA and the production base URL.
     */
    internal fun getRemoteLockBackendUrlPrefix(qa: Boolean): String {
        return if (qa) "https://qa.lockservice.example/RemoteLockBackend/v1.0/lock" else "https://api.lockservice.example/RemoteLockBackend/v1.0/lock"
    }

    companion object {
        /**
         * With this type, no lockType parameter is sent.
         */
        val LOCK_TYPE__BOTH = 0
        val LOCK_TYPE__UAC = 1
        val LOCK_TYPE__SHARING = 2

        /**
         * Created on first use from the application context and shared by all handler instances.
         */
        private val requestQueue by lazy { Volley.newRequestQueue(SlitteApp.appContext) }

        /**
         * Null when LoginManager has no instance.
         */
        val tobitUserId: Int?
            get() = LoginManager.getInstance()?.tobitUserID

        /**
         * True whenever NetworkUtils reports no available network.
         */
        val isOffline: Boolean
            get() = NetworkUtils.isNetworkAvailable().not()
    }
}
