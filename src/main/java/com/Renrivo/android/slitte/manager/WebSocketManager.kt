/*
 * Keeps at most one OkHttp web socket to the default server's badge endpoint, authenticated with
 * the login's web token. Each text message becomes either a badge update on the activity or a new
 * count fetch through LoginManager. webSocket and closedByApp are changed under the instance lock.
 * A close by the app sets the flag before closing, so the listener's close and failure callbacks
 * can tell a lost socket from a wanted close and replace only the former.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The live connection to the user's smart-client server that keeps the inbox badge current: a
 * message with "unreadItemCount" sets the badge, any other message has the count fetched anew.
 * Connects on creation; a lost connection is opened again after RECONNECT_DELAY_S.
 */
class WebSocketManager(private val context: Context) {

    /**
     * OkHttp sends a ping frame every 30 seconds; a missing pong fails the socket, which reaches
     * onFailure and so the reconnect below.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var webSocket: WebSocket? = null
    private var closedByApp = false

    init {
        // If the server URL or the token is missing at this point, nothing is opened and no retry
        // is scheduled; only restartWebsocketConnection tries again.
        openWebSocketConnection()
    }

    fun restartWebsocketConnection() {
        // The close marks the old socket as closed by the app, so its later onClosed is ignored;
        // the open then clears the flag for the new socket.
        closeWebSocketConnection(null)
        openWebSocketConnection()
    }

    /** Closes the connection (reason: the close reason sent to the server, null for none). */
    @Synchronized
    fun closeWebSocketConnection(reason: String?) {
        closedByApp = true
        webSocket?.close(NORMAL_CLOSURE, reason)
        webSocket = null
    }

    @Synchronized
    private fun openWebSocketConnection() {
        val serverUrl = SlitteApp.getDefaultDavidServerUrls(SlitteApp.getDefaultServer())
        val token = LoginManager.instance?.webToken
        if (serverUrl.isNullOrEmpty() || token == null) {
            Log.w(TAG, "no smart client server or not logged in, badge socket not opened")
            return
        }
        closedByApp = false
        val request = Request.Builder()
            .url(serverUrl.replaceFirst("http", "ws") + "v1.0/me/ws")
            .header("User-Agent", SlitteApp.getDavid3UserAgent(true))
            .header("Authorization", "Bearer $token")
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val count = try {
                    // optString also turns a number into text, so {"unreadItemCount":5} gives "5";
                    // text that is not a JSON object, or that lacks the key, gives "".
                    JSONObject(text).optString("unreadItemCount", "")
                } catch (e: Exception) {
                    ""
                }
                if (count.isNotEmpty()) {
                    SlitteActivity.instance?.updateSmartClientBadges(count)
                } else {
                    LoginManager.instance?.updateSmartClientBadges()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, t, "badge socket failed")
                reconnectLater(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                reconnectLater(webSocket)
            }
        })
    }

    private fun reconnectLater(socket: WebSocket) {
        synchronized(this) {
            // Callbacks of a socket the app closed, or one already replaced, are ignored: after a
            // restart the old socket's onClosed finds webSocket pointing at the new one and
            // returns here.
            if (closedByApp || socket !== webSocket) {
                return
            }
            webSocket = null
        }
        // The new attempt runs on the main thread after RECONNECT_DELAY_S * 1000 = 10000 ms and is
        // skipped if the app closed the connection or another socket was opened in the meantime.
        android.os.Handler(context.mainLooper).postDelayed({
            if (!closedByApp && webSocket == null) {
                openWebSocketConnection()
            }
        }, RECONNECT_DELAY_S * 1000)
    }

    companion object {
        private const val TAG = "WebSocketManager"
        private const val NORMAL_CLOSURE = 1000
        private const val RECONNECT_DELAY_S = 10L
    }
}
