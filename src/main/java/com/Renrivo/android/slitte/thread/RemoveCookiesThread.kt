/*
 * The thread only posts the work to the main looper and ends. Removal, flush and callback all run
 * on the main thread.
 */
package com.Renrivo.android.slitte.thread

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback

/**
 * Removes all cookies of the web views (on logout). CookieManager answers on the thread's looper,
 * so the removal itself is handed to the main thread; the callback gets whether cookies were removed.
 */
class RemoveCookiesThread(private val callback: ValueCallback<Boolean>?) : Thread("RemoveCookiesThread") {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            val cookieManager = CookieManager.getInstance()
            // The callback comes after flush, so the caller learns of the removal once the cookie
            // store is written.
            cookieManager.removeAllCookies { removed ->
                cookieManager.flush()
                callback?.onReceiveValue(removed)
            }
        }
    }
}
