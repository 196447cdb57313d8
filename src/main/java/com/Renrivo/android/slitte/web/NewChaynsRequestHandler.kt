/*
 * Turns a call URL opened by a page into the JSON text of the call. It then hands that text to the
 * CallsInterface object the view registered under GeneralCallsInterface.NAME, found through
 * BaseChaynsWebView's interface map. Each failure is only logged: no call in the URL, no calls
 * object on the page, or a call the router did not handle.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity

import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.net.URLDecoder

/**
 * A chayns call a page makes by opening a URL, chayns://chaynscall/<call> (or slitte://...):
 * the call (its JSON, URL-encoded) goes to the same calls router as the page's JavaScript calls,
 * through the page's general calls object.
 */
class NewChaynsRequestHandler(private val activity: Activity, private val webView: ChaynsWebView) {

    fun chaynsCall(url: String) {
        val json = callOf(url)
        if (json == null) {
            Log.w(TAG, "chaynsCall without a call", LogData().add("url", url))
            return
        }
        // as? gives null both for a missing name and for an object of another type; both cases are
        // handled below.
        val calls = webView.getJavascriptInterface(GeneralCallsInterface.NAME) as? CallsInterface
        if (calls == null) {
            Log.w(TAG, "chaynsCall: no calls interface on the page")
            return
        }
        if (!calls.chaynsCall(json)) {
            Log.w(TAG, "chaynsCall not handled", LogData().add("call", json))
        }
    }

    companion object {
        private val TAG = NewChaynsRequestHandler::class.java.simpleName
        private const val MARKER = "chaynscall"

        /** The call after the marker: "/<json>", "?<json>" or "?json=<json>", URL-decoded. */
        private fun callOf(url: String): String? {
            // The marker is found case-insensitively, but the call is cut from the original URL,
            // so its own case is kept.
            val start = url.lowercase().indexOf(MARKER)
            if (start < 0) {
                return null
            }
            var call = url.substring(start + MARKER.length).trimStart('/', '?')
            if (call.startsWith("json=")) {
                call = call.substring("json=".length)
            }
            call = try {
                URLDecoder.decode(call, "UTF-8")
            } catch (e: IllegalArgumentException) {
                call
            }
            return call.ifBlank { null }
        }
    }
}
