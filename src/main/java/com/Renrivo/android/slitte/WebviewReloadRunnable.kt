/*
 * Decides what follows a reload from the login activity's web view state: it waits while the page
 * is loading, hides the wait cursor on failure, or otherwise shows the login now. A finishing
 * activity is left alone.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.data.Callback

/**
 * Follows up a reload of the login page: once the page has loaded, the login dialog is shown;
 * a page that could not load leaves only the wait cursor to be hidden.
 */
internal class WebviewReloadRunnable(private val loginActivity: TobitLoginActivity) : Runnable {
    override fun run() {
        if (loginActivity.isFinishing) return
        when {
            // The callback shows the login only after a successful load; a failed load does
            // nothing here.
            loginActivity.isWebviewLoading -> loginActivity.setWebviewLoadedCallback(Callback { loaded ->
                if (loaded) loginActivity.showLoginActivity()
            })
            loginActivity.isWebviewUnableToLoad -> StartLoginActivity.instance?.hideSmallWaitCursor(true)
            else -> loginActivity.showLoginActivity()
        }
    }
}
