/*
 * Receives the reply to the server-list request. A non-empty JSON array becomes serversResponse
 * and serversMap, marks the servers as available, registers the push token and starts the probe
 * chain in SmartClientServerCallback at index 0; a bad or empty reply disables the smart client,
 * and a network failure retries the request.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.utilities.logger.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray

/**
 * Handles the server-list request: fills serversMap from it and starts probing at index 0; an
 * empty or failed list disables the smart client.
 */
class SmartClientStatusCallback(private val loginManager: LoginManager) : Callback {
    /**
     * The retry is posted to the main looper, so it runs there even though this failure arrives on
     * an OkHttp thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Network failures retry the status check every 5 s with no limit.
        Handler(Looper.getMainLooper()).postDelayed({ loginManager.checkSmartClientStatus(true) }, 5000)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                if (response.body() == null) {
                    loginManager.disableSmartClient()
                } else {
                    // string() reads and closes the body; a body that is not a JSON array throws
                    // and lands in the catch, which disables the client.
                    val responseBody = response.body()!!.string()
                    // Stored even when empty, so an empty array replaces the previous list while
                    // serversMap keeps its old entries.
                    loginManager.serversResponse = JSONArray(responseBody)
                    if (loginManager.serversResponse!!.length() > 0) {
                        // The map is cleared only when the new list has entries, keyed by
                        // davidSiteId; a repeated id keeps the last endpoint.
                        LoginManager.serversMap.clear()
                        for (i in 0 until loginManager.serversResponse!!.length()) {
                            val jsonObject = loginManager.serversResponse!!.getJSONObject(i)
                            // A missing key throws mid-loop, leaving the map partly filled and the
                            // client disabled by the catch.
                            LoginManager.serversMap[jsonObject.getString("davidSiteId")] = jsonObject.getString("endpoint")
                        }
                        SlitteApp.setDavidServers(LoginManager.serversMap)
                        // Reads the old flag before setting it so the bottom navigation is rebuilt
                        // only the first time servers appear.
                        val davidIsAvailable = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DAVID3_AVAILABLE", false)
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_DAVID3_AVAILABLE", true)
                        // The push token is registered on every non-empty list, not only the
                        // first.
                        loginManager.registerDevicePushToken(true, loginManager.personID)
                        if (!davidIsAvailable) {
                            SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
                        }
                        // Reset to 0 so every new list is probed from its first entry.
                        loginManager.serverIndex = 0
                        loginManager.checkSmartClientServer()
                        return
                    } else {
                        loginManager.disableSmartClient()
                    }
                }
            } else {
                loginManager.disableSmartClient()
            }
        } catch (e: Exception) {
            loginManager.disableSmartClient()
            Log.e("checkSmartClientStatus", e, "SmartClientStatus request NO_SERVER", loginManager.logData)
        }
        // Reached on every path except the one that starts probing, which returns early.
        Log.w("checkSmartClientStatus", "SmartClientStatus request NO_SERVER", loginManager.logData)
    }
}
