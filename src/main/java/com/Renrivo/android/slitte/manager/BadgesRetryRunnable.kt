package com.Renrivo.android.slitte.manager

/**
 * Scheduled by BadgesCallback to request the badges again after a failed call.
 */
class BadgesRetryRunnable(private val callback: BadgesCallback) : Runnable {
    // retries the badges request after a failure
    override fun run() {
        callback.manager.updateSmartClientBadges()
    }
}
