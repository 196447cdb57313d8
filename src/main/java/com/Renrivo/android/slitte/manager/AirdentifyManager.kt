/*
 * Reads and writes the user's Airdentify range on the server with OkHttp. Both public calls build
 * an authorized request through request, add the HTTP method and hand it to send. send runs it
 * asynchronously and lets a per-call function pull the range out of the response. It mirrors a
 * known range into the preferences and then reports. Callbacks run on OkHttp's worker thread, or
 * on the caller's thread when no one is logged in.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.utilities.logger.Log
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The user's Airdentify range: within how many metres others may identify the user's phone
 * (0 = off). The server keeps the value; PREF_ENABLE_AIRDENTIFY mirrors it (-1 = never set).
 */
object AirdentifyManager {
    private const val TAG = "AirdentifyManager"
    private const val PREF_KEY = "PREF_ENABLE_AIRDENTIFY"
    /**
     * One client shared by all calls.
     */
    private val client = OkHttpClient()

    /** Sends the range; on success it is stored and the callback gets true. */
    @JvmStatic
    fun setAirdentifyRange(range: Int, callback: Callback<Boolean>) {
        // The body is {"range": range}. Without a login request() is null, so the whole request is
        // null and send reports failure.
        val body = JSONObject().put("range", range).toString()
        val request = request()?.put(RequestBody.create(MediaType.parse("application/json"), body))?.build()
        // Any 2xx answer counts as accepted. The range that was sent, not one read from the
        // answer, is then stored.
        send(request, "setAirdentifyRange", { if (it.isSuccessful) range else null }) { callback.callback(it != null) }
    }

    /** Reads the range from the server, stores it and passes it on (null when unknown). */
    @JvmStatic
    fun requestAirdentifyStatus(callback: Callback<Int?>) {
        val request = request()?.get()?.build()
        send(request, "requestAirdentifyStatus", {
            if (it.isSuccessful && it.body() != null) {
                try {
                    // A missing range field reads as 0, meaning off.
                    JSONObject(it.body()!!.string()).optInt("range", 0)
                } catch (e: JSONException) {
                    Log.w(TAG, e, "requestAirdentifyStatus failed")
                    null
                }
            } else null
        }) { callback.callback(it) }
    }

    /**
     * Sends [request]; the range [read] takes from the answer (null: refused) is stored and handed
     * to [done]. Without a request (no one logged in) or when the call fails [done] gets null.
     */
    private fun send(request: Request?, what: String, read: (Response) -> Int?, done: (Int?) -> Unit) {
        if (request == null) {
            done(null)
            return
        }
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "$what failed")
                done(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after read, whether read returns or throws.
                val range = response.use(read)
                // Refused or unreadable answers leave the stored value unchanged.
                if (range != null) {
                    Preferences.setPreference(SlitteApp.appContext, PREF_KEY, range)
                }
                done(range)
            }
        })
    }

    /** A request to the user's Airdentify setting, or null when no one is logged in. */
    private fun request(): Request.Builder? {
        val context = SlitteApp.appContext ?: return null
        // No token means no logged-in user, so no request is built.
        val token = LoginManager.instance?.webToken ?: return null
        // The path carries the location id from the app's resources, and the bearer token
        // authorizes the call.
        return Request.Builder()
            .url("https://service.example/v0.5/" + context.resources.getInteger(R.integer.locationid) + "/User/Airdentify")
            .header("User-Agent", SlitteApp.getUserAgent(false))
            .header("Authorization", "Bearer $token")
    }
}
