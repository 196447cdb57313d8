/*
 * Tracks one blink animation and its overlay view for an activity and removes them on demand; all
 * view work is posted to the UI thread.
 */
package com.Renrivo.android.slitte.manager

import android.animation.Animator
import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Owns the blink overlay of the activity's screen: while an animation runs, a touch ends it.
 */
class ScreenBlinkManager(private val activity: Activity) {

    private var animator: Animator? = null
    private var overlay: View? = null

    val isAnimationActive: Boolean
        get() = animator?.isRunning == true || overlay != null

    /**
     * Stops the blinking; with fadeOut the overlay fades away, otherwise it goes at once.
     */
    fun endAnimation(fadeOut: Boolean) {
        activity.runOnUiThread {
            animator?.cancel()
            animator = null
            val view = overlay ?: return@runOnUiThread
            // Cleared before any fade, so isAnimationActive turns false at once and a second call
            // finds nothing to remove.
            overlay = null
            if (fadeOut) {
                view.animate().alpha(0f).setDuration(300).withEndAction { (view.parent as? ViewGroup)?.removeView(view) }.start()
            } else {
                (view.parent as? ViewGroup)?.removeView(view)
            }
        }
    }
}
