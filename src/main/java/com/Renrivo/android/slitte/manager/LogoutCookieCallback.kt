/*
 * Receives the result of removing the web view's cookies at logout; it keeps no state, so one
 * shared object serves every call.
 */
package com.Renrivo.android.slitte.manager

import android.webkit.ValueCallback
import com.renrivo.utilities.logger.Log

/**
 * Logs when the web view reports that cookies could not be removed; success is silent.
 */
object LogoutCookieCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean) {
        if (!value) {
            Log.e(LoginManager.TAG, "delete_cookies failed")
        }
    }
}
