/*
 * Two Runnables posted to the main looper that re-enter LoginManager after a delay, holding only
 * the callback to reach it.
 */
package com.Renrivo.android.slitte.manager

/**
 * Scheduled by SmartClientServerCallback after every server of the list failed: asks for the
 * server list again, which starts probing at index 0 once more.
 */
class SmartClientRetryAfterFailure(private val callback: SmartClientServerCallback) : Runnable {
    override fun run() {
        // Passes true, the same argument the status callback uses for its own retries.
        callback.loginManager.checkSmartClientStatus(true)
    }
}

/**
 * Scheduled by SmartClientServerCallback after a server answered with a non-success status;
 * serverIndex already points at the next server, which this probes.
 */
class SmartClientRetryAfterResponse(private val callback: SmartClientServerCallback) : Runnable {
    override fun run() {
        callback.loginManager.checkSmartClientServer()
    }
}
