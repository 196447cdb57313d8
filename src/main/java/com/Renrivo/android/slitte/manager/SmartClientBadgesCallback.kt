package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import javax.net.ssl.SSLHandshakeException

class SmartClientBadgesCallback(val manager: LoginManager) : Callback {

    /**
     * Any network failure builds the shared log data once, then schedules a retry.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (manager.logData == null) {
            manager.logData = LogstashData()
            if (!TextUtils.isEmpty(manager.personID))
                manager.logData!!.setPersonId(manager.personID!!)
            if (!TextUtils.isEmpty(manager.webToken))
                manager.logData!!.add("Access-Token", manager.webToken)
        }

        // Handshake failures skip the server id, which is only attached for other errors.
        if (e is SSLHandshakeException) {
            Log.w("checkSmartClientServer", e, "Badges SSLHandshakeException", manager.logData)
        } else {
            try {
                manager.logData!!.add("Server-Id", SlitteApp.defaultServer)
            } catch (exception: Exception) {
                Log.w("checkSmartClientServer", exception, "badges request failed SERVER_NOT_REACHABLE", manager.logData)
            }

            Log.w("checkSmartClientServer", e, "badges request failed SERVER_NOT_REACHABLE", manager.logData)
        }

        // Retries on the main thread after 5000 ms; this repeats after every failure with no
        // limit.
        val mainHandler = Handler(Looper.getMainLooper())
        val myRunnable = BadgesRetryRunnable(this@SmartClientBadgesCallback)
        mainHandler.postDelayed(myRunnable, 5000)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // On success the unread count is shown, or an empty text when the field is absent.
            if (response.isSuccessful) {
                if (response.body() == null) {
                    return
                }
                val body = response.body()!!

                val resultJson = body.string()
                val json = JSONObject(resultJson)
                manager.badgesText = if (json.has("unreadItemCount")) json.getString("unreadItemCount") else ""

                val smartClientActivity = SlitteActivity.instance

                // No activity instance means the value is only stored on the manager.
                smartClientActivity?.updateSmartClientBadges(manager.badgesText!!)

                response.body()!!.close()
                return
            } else {
                // A non-success status clears pooled connections and closes the cache, so later
                // requests open fresh connections.
                manager.mOkHttpClient!!.connectionPool().evictAll()
                manager.mOkHttpClient!!.cache()!!.close()

                try {
                    if (manager.logData == null) {
                        manager.logData = LogstashData()
                    }

                    manager.logData!!.add("Server-Id", SlitteApp.defaultServer).add("code", response.code())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            // Parse or IO errors while reading the body end up here; unlike onFailure, no retry is
            // scheduled.
            Log.w("checkSmartClientServer", e, "badges response is not successful, server is INACTIVE", manager.logData)
        }

        // Reached after any non-success status and after a caught exception, so the latter logs
        // twice.
        Log.w("checkSmartClientServer", "badges response is not successful, server is INACTIVE", manager.logData)
    }
}
