/*
 * Restarts the app at most once per web view, using its reloadForError flag as a guard; a failing
 * restart is logged rather than thrown.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.helpers.StaticMethods
import com.renrivo.utilities.logger.Log

internal class RestartAppRunnable(private val client: ChaynsWebView.ChaynsWebChromeClient) : Runnable {
    override fun run() {
        if (client.webView.reloadForError) {
            return
        }
        // The flag is set before the attempt, so later runs do not retry a failed restart.
        client.webView.reloadForError = true
        try {
            StaticMethods.restartApp()
        } catch (e: Exception) {
            Log.e(ChaynsWebView.TAG, e, "Failed to restart App, after possible service worker issues were detected")
        }
    }
}
