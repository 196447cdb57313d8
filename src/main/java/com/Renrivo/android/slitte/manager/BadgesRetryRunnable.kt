package com.Renrivo.android.slitte.manager

/**
 * Scheduled by SmartClientBadgesCallback to request the badges again after a failed call.
 */
class BadgesRetryRunnable(private val callback: SmartClientBadgesCallback) : Runnable {
    // retries the badges request after a failure
    override fun run() {
        callback.manager.updateSmartClientBadges()
    }
}
