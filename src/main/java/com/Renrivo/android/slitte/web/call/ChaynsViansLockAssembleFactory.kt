/*
 * Assembles a lock: it checks the lock id and name, then creates or fetches the lock at the remote
 * lock backend on a separate thread, and AssembleLockCreateCallback receives the outcome.
 * doRemoteLockBackendRequest sends a Volley request with the login web token as bearer
 * authorization and blocks until the response arrives or 15 seconds pass. It then checks the
 * returned key lengths and answers through CreateLockCallback, with either onResponseReceived or
 * onError carrying a BleLockException code. Errors that assembleLock reports itself go through the
 * returnErrorCallback overloads, which build an ERROR result and log it.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.facebook.internal.Utility
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.net.HttpURLConnection
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ChaynsViansLockAssembleFactory(internal val chaynsBleDevicesFactory: ChaynsBleDevicesFactory)  {
	/**
	 * Also used for logging by AssembleLockProgressCallback through outer.factory.TAG.
	 */
	internal val TAG: String = ChaynsViansLockAssembleFactory::class.java.simpleName
	/**
	 * Resolved once at construction; each request appends its endpoint, such as "/create", to this
	 * prefix.
	 */
	private val authUrl: String = ChaynsBleLockFactoryV2.getRemoteLockBackendUrlPrefix(false)

	internal val moduleCommandSettings = DeviceCommandSettings(
			15000,
			15000,
			15000,
			10000,
			5,
			BleScanMode.LOW_LATENCY,
			BleMatchMode.AGGRESSIVE,
			5,
			false)

	/**
	 * Returns as soon as the work is started, and the outcome arrives later through callback. An
	 * exception thrown while starting becomes an UNHANDLED_EXCEPTION error result.
	 */
	fun assembleLock(callback: Callback<AssembleViansLockResult>, callingCode:String, lockId: String, lockName:String) {
		try {
			// A null or empty id or name is reported as INVALID_PARAMETER and no thread is
			// started. callingCode is not checked here.
			if(Utility.isNullOrEmpty(lockId) || Utility.isNullOrEmpty(lockName)){
				returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "lockId or lockName is not set.")
				return;
			}

			createOrGetLock(callingCode, lockId, lockName, AssembleLockCreateCallback(this@ChaynsViansLockAssembleFactory,callback,lockId,lockName))

		} catch (e: Exception) {
			returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "exception in chaynsCall: " + e.message)
		}
	}

	/**
	 * Passes the type and message of an existing BleLockException on as an error result.
	 */
	internal fun returnErrorCallback(
		callback: Callback<AssembleViansLockResult>,
		exception: BleLockException
	) {
		returnErrorCallback(callback, exception.exceptionType, exception.message)
	}

	private fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exType: ProgressErrorType, exMessage: String) {
		returnErrorCallback(callback, exType.numVal, exMessage)
	}

	/**
	 * Every error overload ends here. The result holds only an ERROR progress type and the
	 * exception, with no keys.
	 */
	private fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exType: Int, exMessage: String) {
		val result = AssembleViansLockResult()
		result.progressType = BleLockActionResult.ProgressType.ERROR.value
		result.lockException = BleLockException(
			exType,
			exMessage
		)
		val data = LogData()
		data.add("exType", exType)
		data.add("exMessage", exMessage)
		Log.w(TAG, "returnErrorCallback", data)
		callback.callback(result)
	}

	internal fun getBleLockModuleBooking(
		lockId: String?,
		lockName: String?): DeviceBooking {
		// The !! throws a NullPointerException if no LoginManager instance exists. The booking
		// captures the web token current at the time of the call.
		val loginManager = LoginManager.getInstance()!!
		return DeviceBooking(
			"1",
				lockId,
				lockName,
				loginManager.webToken,
				1L,
				2L
		)
	}

	private fun createOrGetLock(callingCode:String, lockId: String?, lockName: String?, callback: CreateLockCallback) {
		// doRemoteLockBackendRequest blocks while it waits for the network, so it runs on its own
		// thread to keep the caller's thread free.
		Thread(CreateOrGetLockRunnable(this,lockId, callback, callingCode, lockName)).start()
	}

	/**
	 * Builds the JSON body with the id, with the name as both LockName and ShowName, and with the
	 * calling code, then POSTs it to "/create".
	 */
	internal fun createLock(callingCode:String, lockId: String?, lockName: String?, callback: CreateLockCallback) {
		// create request body
		val body = JSONObject()
		body.put("LockId", lockId)
		body.put("LockName", lockName)
		body.put("ShowName", lockName)
		body.put("CallingCode", callingCode)
		body.put("DeviceType", 4)
		body.put("PasswordSet", true)

		doRemoteLockBackendRequest(Request.Method.POST, "/create", body, callback)
	}

	internal fun doRemoteLockBackendRequest(
			method: Int,
			endpoint: String,
			jsonBody: JSONObject,
			callback: CreateLockCallback
	) {
		var errMessage = ""
		var signInResponse: RemoteLockCreateResponse?
		val timeStamp = System.currentTimeMillis()
		val data = LogData()

		try {
			// make request
			val queue = Volley.newRequestQueue(SlitteApp.getAppContext())
			// The future serves as both the success listener and the error listener. get therefore
			// returns the JSON object or throws an ExecutionException that wraps the VolleyError.
			val future: RequestFuture<JSONObject> = RequestFuture.newFuture()
			val request: JsonObjectRequest = object: JsonObjectRequest(
				method,
				authUrl + endpoint,
				jsonBody,
				future,
				future
			) {
				// The header is built when the request is sent, so it uses the web token current
				// at that moment.
				override fun getHeaders(): Map<String, String> {
					val headers: MutableMap<String, String> = HashMap()

					headers["Authorization"] =
						"Bearer " + LoginManager.getInstance()!!.webToken

					return headers
				}
			}
			queue.add(request)

			// wait for result
			val response = try {
				// On a timeout a TimeoutException is thrown, which the generic Exception branch
				// turns into AUTHENTICATE_ERROR with an empty message.
				future.get(
					15000L,
					TimeUnit.MILLISECONDS
				)
			} finally {
				queue.stop()
			}

			// deserialize result
			val json = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)
			// A null result goes to the else branch and is reported as AUTHENTICATE_ERROR.
			signInResponse = BaseUtil.gson.fromJson(json, RemoteLockCreateResponse::class.java)
			if (signInResponse != null) {
				data.add(
					"RemoteLockAuthResponse",
					signInResponse.toString()
				)
				data.add("execTime", System.currentTimeMillis() - timeStamp)
				Log.d(TAG, "create lock OK", data)
				// check valid create response data
				if(!checkValidLockData(signInResponse)){
					// A response that fails checkValidLockData is reported as INVALID_PARAMETER
					// and never reaches onResponseReceived.
					callback.onError(BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal,"Ungültige Daten beim erstellen des Schlosses erhalten."))
					return
				}
				callback.onResponseReceived(signInResponse)
				return

			}else{
				Log.w(TAG, "no auth response received")
				callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
				return
			}

		} catch (e: ExecutionException) {
			val cause = e.cause
			data.add("execTime", System.currentTimeMillis() - timeStamp)
			// Status mapping: 401 or 403 gives UNAUTHORIZED with the body text. 409 gives
			// AUTHENTICATE_ERROR with the body, or "conflict (409)" when there is no body. Other
			// 4xx codes work the same way with a "client error" fallback. 503 uses a fixed
			// message. Any other status, or a missing network response, falls through to the
			// generic AUTHENTICATE_ERROR with an empty message.
			if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
				val errorResponse = cause as VolleyError
				if (errorResponse.networkResponse != null) {
					val statusCode = errorResponse.networkResponse.statusCode
					data.add("httpStatus", statusCode)

					// parse error message
					var errorMessage: String? = null
					try {
						val errorBytes = errorResponse.networkResponse.data
						// If decoding throws, errorMessage stays null and the fallback messages
						// below are used.
						errorMessage = String(errorBytes, Charsets.UTF_8)
					} catch (ex: Exception) {
						Log.w(TAG, ex, "failed to parse errorMsg")
					}
					data.add("errorMsg", errorMessage)

					// handle common errors
					if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
							|| statusCode == HttpURLConnection.HTTP_FORBIDDEN
					) {
						errMessage = errorMessage ?: ""
						Log.w(TAG, "remoteLock, unauthorized", data)
						callback.onError(BleLockException(ProgressErrorType.UNAUTHORIZED.numVal, errMessage))
						return
					} else if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
						errMessage = errorMessage ?: "conflict (409)"
						Log.w(TAG, "remoteLock, conflict (httpStatus: $statusCode)", data)
						callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errMessage))
						return
					} else if (statusCode >= 400 && statusCode < 500) { // client error
						errMessage = errorMessage ?: "client error (httpStatus:$statusCode)"
						Log.w(TAG, "remoteLock, client error (httpStatus: $statusCode)", data)
						callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errMessage))
						return
					} else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
						// For 503 the response body is ignored.
						errMessage = "service unavailable (503)"
						Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)", data)
						callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errMessage))
						return
					}
				}
			}
			Log.w(TAG, e, "authenticateUser error , executionException", data)
			// publish
			callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
		} catch (e: JSONException) {
			// Reported as INVALID_PARAMETER rather than AUTHENTICATE_ERROR.
			Log.w(TAG, e, "invalid json body required", data)
			errMessage = ""
			callback.onError(BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, errMessage))
		} catch (e: Exception) {
			Log.w(TAG, e, "authenticateUser error", data)
			errMessage = ""
			callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errMessage))
		}
	}

	/**
	 * Valid data needs a non-empty lockId, an unlockKey of exactly 6 characters and an authKey of
	 * exactly 24. For example, lengths of 6 and 23 give false.
	 */
	private fun checkValidLockData(data: RemoteLockCreateResponse?): Boolean {
		if (data != null &&
			!Utility.isNullOrEmpty(data.authKey) &&
			!Utility.isNullOrEmpty(data.unlockKey) &&
			!Utility.isNullOrEmpty(data.lockId) &&
			data.unlockKey?.length == 6 &&
			data.authKey?.length == 24
		) return true

		// invalid data; key values are not logged, only their lengths
		val logData = LogData()
		if (data != null) {
			logData.add("authKeyLength", data.authKey?.length)
			logData.add("unlockKeyLength", data.unlockKey?.length)
			logData.add("lockId", data.lockId)
		} else {
			// Here data is null, so the log records a null response.
			logData.add("response", data)
		}
		Log.w(TAG, "invalid create response received from backend", logData)
		return false
	}
}
