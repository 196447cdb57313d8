/*
 * Receives the OkHttp result of probing one smart client server and moves LoginManager through its
 * status. The server in play is serversResponse[serverIndex]; on failure or a non-success reply
 * the callback advances serverIndex and probes again, directly after network and handshake
 * failures and after 1 s after a bad status. When the list is exhausted after a network failure it
 * marks the server unreachable and asks for a fresh server list 5 s later. All state it reads and
 * writes lives on the shared loginManager.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the probe of one server, chosen by serverIndex in serversResponse, and walks on to the
 * next entry when it fails.
 */
class SmartClientServerCallback(val loginManager: LoginManager) : Callback {
    /**
     * Runs on an OkHttp callback thread, so any follow-up probe it starts is issued from there.
     */
    override fun onFailure(call: Call, e: IOException) {
        // A handshake failure means the server answered with a certificate the client rejects;
        // serverStatus 3 then decides whether that certificate counts.
        if (e is SSLHandshakeException) {
            try {
                Log.i("checkSmartClientServer", e, "SSLHandshakeException self-signed certificate", loginManager.logData)
                // The default server is switched to this entry before serverStatus is read, so it
                // changes even when the entry's status is not 3.
                val serverId = loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getString("davidSiteId")
                SlitteApp.defaultServer = serverId
                val endpoint = loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getString("endpoint")
                // For any other serverStatus nothing changes state here; only the warning below is
                // logged.
                if (loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getInt("serverStatus") == 3) {
                    // Example: with entries A, B and C in iteration order and the endpoint equal
                    // to B's, only A is removed and the search stops at B.
                    var isFromSameServer = false
                    // This deletes every serversMap entry ahead of the first whose endpoint equals
                    // this one, ignoring case, and clears the whole map if none match.
                    val iterator = LoginManager.serversMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        if (entry.value.equals(endpoint, true)) {
                            isFromSameServer = true
                            break
                        } else {
                            iterator.remove()
                        }
                    }
                    if (isFromSameServer) {
                        Log.i("checkSmartClientServer", "self-signed certificate is from same server", loginManager.logData)
                        // Accepts the certificate's server as active without probing further;
                        // defaultServer already points at it.
                        loginManager.isSmartClientActive = LoginManager.SmartClientStatus.ACTIVE
                    } else {
                        Log.i("checkSmartClientServer", e, "self-signed certificate is from other server, trying with next server...", loginManager.logData)
                        // With two servers and serverIndex 1, 1 + 1 < 2 is false, so the state
                        // becomes SERVER_NOT_REACHABLE.
                        if (loginManager.serverIndex + 1 < loginManager.serversResponse!!.length()) {
                            // Probes the next server at once on this thread, with no delay, unlike
                            // the 1 s retry after a bad status.
                            loginManager.serverIndex = loginManager.serverIndex + 1
                            loginManager.checkSmartClientServer()
                        } else {
                            Log.i("checkSmartClientServer", e, "self-signed certificate is from other server, no more servers", loginManager.logData)
                            loginManager.isSmartClientActive = LoginManager.SmartClientStatus.SERVER_NOT_REACHABLE
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any lookup error, such as a missing key or null serversResponse, ends the
                // handshake path after only a stack trace.
                try {
                    e.printStackTrace()
                } catch (ex: Exception) {
                    e.printStackTrace()
                }
            }
            // Logged on every handshake path, including after ACTIVE was set or a further probe
            // was started.
            Log.w("checkSmartClientServer", e, "SSLHandshakeException", loginManager.logData)
        } else {
            // Builds logData lazily so the failure log carries the person id and token when they
            // are known.
            if (loginManager.logData == null) {
                loginManager.logData = LogstashData()
                if (!TextUtils.isEmpty(loginManager.personID)) {
                    loginManager.logData!!.setPersonId(loginManager.personID!!)
                }
                if (!TextUtils.isEmpty(loginManager.webToken)) {
                    loginManager.logData!!.add("Access-Token", loginManager.webToken)
                }
            }
            try {
                // A lookup failure here is only logged; the walk to the next server below still
                // runs.
                loginManager.logData!!.add("Server-Id", loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getString("davidSiteId"))
            } catch (ex: Exception) {
                Log.w("checkSmartClientServer", ex, "request failed SERVER_NOT_REACHABLE", loginManager.logData)
            }
            Log.w("checkSmartClientServer", e, "request failed SERVER_NOT_REACHABLE", loginManager.logData)
            // Tries each server in order; only when the list runs out does it report unreachable
            // and retry after 5 s.
            if (loginManager.serverIndex + 1 < loginManager.serversResponse!!.length()) {
                // With three servers starting at index 0, up to three probes run before the state
                // turns SERVER_NOT_REACHABLE.
                loginManager.serverIndex = loginManager.serverIndex + 1
                loginManager.checkSmartClientServer()
            } else {
                loginManager.isSmartClientActive = LoginManager.SmartClientStatus.SERVER_NOT_REACHABLE
                // Only this branch schedules a new status check; a handshake failure on the last
                // server just stays SERVER_NOT_REACHABLE.
                Handler(Looper.getMainLooper()).postDelayed(SmartClientRetryAfterFailure(this), 5000)
            }
        }
    }

    /**
     * A success body is closed at once because only the status matters; a success with no body
     * leaves the status as it is.
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                // Checked before closing the body so the non-null assertion below holds.
                if (response.body() == null) {
                    return
                }
                response.body()!!.close()
                loginManager.isSmartClientActive = LoginManager.SmartClientStatus.ACTIVE
                // ACTIVE is set only after the body is closed; the site id comes from
                // loginManager.serverId rather than the list entry.
                SlitteApp.defaultServer = loginManager.serverId
                // Without an activity instance no socket is connected; the status stays ACTIVE
                // either way.
                SlitteActivity.getInstance()?.connectBadgesSocket()
                return
            }
            // On a non-success response, pooled connections are evicted and the cache is closed.
            if (loginManager.mOkHttpClient != null && loginManager.mOkHttpClient!!.connectionPool() != null) {
                loginManager.mOkHttpClient!!.connectionPool()!!.evictAll()
            }
            if (loginManager.mOkHttpClient != null && loginManager.mOkHttpClient!!.cache() != null) {
                loginManager.mOkHttpClient!!.cache()!!.close()
            }
            // The status turns INACTIVE before any retry, so it reads INACTIVE while the next
            // server waits.
            loginManager.isSmartClientActive = LoginManager.SmartClientStatus.INACTIVE
            try {
                if (loginManager.logData == null) {
                    loginManager.logData = LogstashData()
                }
                loginManager.logData!!
                        .add("Server-Id", loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getString("davidSiteId"))
                        .add("code", response.code())
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // RETRY
            if (loginManager.serversResponse!!.length() > loginManager.serverIndex + 1) {
                loginManager.serverIndex++
                Handler(Looper.getMainLooper()).postDelayed(SmartClientRetryAfterResponse(this), 1000)
            }
        } catch (e: Exception) {
            // Any exception here, including a null serversResponse, resets the status to NOT_SET.
            loginManager.isSmartClientActive = LoginManager.SmartClientStatus.NOT_SET
            Log.w("checkSmartClientServer", e, "response is not successful, server is INACTIVE", loginManager.logData)
        }
        // Also runs after the catch, so every non-success path logs this warning.
        Log.w("checkSmartClientServer", "response is not successful, server is INACTIVE", loginManager.logData)
    }
}
