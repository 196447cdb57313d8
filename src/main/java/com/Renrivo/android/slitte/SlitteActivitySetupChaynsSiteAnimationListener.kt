/*
 * Forwards the start and the end of the site view's scale-up animation to
 * onLocationAnimationInStart and onLocationAnimationInEnd; repeats do nothing.
 */
package com.Renrivo.android.slitte

import android.view.animation.Animation

/**
 * Ties the scale-up animation of the chayns site view to the activity's location-in steps.
 */
internal class SlitteActivitySetupChaynsSiteAnimationListener(private val activity: SlitteActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        activity.onLocationAnimationInStart()
    }

    override fun onAnimationEnd(animation: Animation?) {
        activity.onLocationAnimationInEnd()
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
