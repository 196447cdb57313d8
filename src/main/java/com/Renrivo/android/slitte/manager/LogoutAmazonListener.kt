/*
 * Receives the result of an Amazon sign-out request and logs it: a success at verbose level, a
 * failure as an error.
 */
package com.Renrivo.android.slitte.manager

import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.renrivo.utilities.logger.Log

/**
 * Amazon logout listener that only logs the result; neither outcome changes any state here.
 */
class LogoutAmazonListener : Listener<Void, AuthError> {
    /**
     * Interface method for a success event
     * This class returns no data
     */
    override fun onSuccess(response: Void?) {
        Log.v(LoginManager.TAG, "amazon_logout succeed")
    }

    /**
     * Interface method for a failure event
     *
     * @param authError AuthError
     */
    override fun onError(authError: AuthError) {
        // The AuthError is passed as the throwable, so its stack trace goes into the log.
        Log.e(LoginManager.TAG, authError, "amazon_logout failed")
    }
}
