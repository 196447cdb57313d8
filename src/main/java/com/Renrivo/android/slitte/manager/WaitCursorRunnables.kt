/*
 * Two small Runnables, each holding the login activity and, when run, calling its method that
 * shows or hides the small wait cursor; neither keeps any other state.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.StartLoginActivity

/**
 * Shows the small wait cursor of the login screen while a login runs (posted to its UI thread).
 */
class ShowWaitCursorRunnable(private val activity: StartLoginActivity) : Runnable {
    override fun run() {
        activity.showSmallWaitCursor()
    }
}

/**
 * Hides the small wait cursor of the login screen again.
 */
class HideWaitCursorRunnable(private val activity: StartLoginActivity) : Runnable {
    override fun run() {
        activity.hideSmallWaitCursor()
    }
}
