/*
 * Leaves the blur view fully opaque when a show animation ends, reaching the activity through the
 * outer runnable; other animation events are ignored.
 */
package com.Renrivo.android.slitte

import android.animation.Animator

class BlurViewShowListener internal constructor(private val outer: ShowBlurViewRunnable) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator?) {
        outer.activity.blurView?.alpha = 1f
    }

    override fun onAnimationStart(animation: Animator?) {}
    override fun onAnimationCancel(animation: Animator?) {}
    override fun onAnimationRepeat(animation: Animator?) {}
}
