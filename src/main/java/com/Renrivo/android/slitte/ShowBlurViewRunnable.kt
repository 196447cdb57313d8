/*
 * Animates the activity's blur view to alpha 1 or 0 over FADE_DURATION milliseconds. It attaches a
 * show or hide listener that receives this runnable. Without a blur view it does nothing.
 */
package com.Renrivo.android.slitte

import android.view.View

/**
 * Fades the login screen's blur in ([show]) or out; the listeners finish the state at the end of
 * the fade.
 */
class ShowBlurViewRunnable internal constructor(val activity: StartLoginActivity, private val show: Boolean) : Runnable {
    override fun run() {
        val blurView = activity.blurView ?: return
        // Cancelling stops a running fade, so two fades never compete for the alpha; a fade-in
        // always restarts from 0.
        blurView.animate().cancel()
        if (show) {
            blurView.alpha = 0f
            blurView.visibility = View.VISIBLE
            blurView.animate().alpha(1f).setDuration(FADE_DURATION).setListener(BlurViewShowListener(this)).start()
        } else {
            blurView.animate().alpha(0f).setDuration(FADE_DURATION).setListener(BlurViewHideListener(this)).start()
        }
    }

    private companion object {
        const val FADE_DURATION = 300L
    }
}
