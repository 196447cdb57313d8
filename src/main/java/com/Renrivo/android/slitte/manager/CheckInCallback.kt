/*
 * Singleton ICallback that only writes a log line under LoginManager's tag when called and starts
 * nothing else.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.renrivo.utilities.logger.Log

/**
 * Called by the Facebook check-in once the post at the site's place succeeded.
 */
object CheckInCallback : ICallback {
    override fun callback() {
        Log.i(LoginManager.TAG, "Facebook check-in done")
    }
}
