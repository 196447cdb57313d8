/*
 * Sets the blur view to GONE once a hide animation ends, reaching the activity through the outer
 * runnable.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.view.View

class BlurViewHideListener internal constructor(private val outer: ShowBlurViewRunnable) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator?) {
        // The ?. call does nothing when the activity holds no blur view.
        outer.activity.blurView?.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animator?) {}
    override fun onAnimationCancel(animation: Animator?) {}
    override fun onAnimationRepeat(animation: Animator?) {}
}
