/*
 * Runs as a posted task with all colours computed beforehand, and splits on whether the activity
 * has the sliding scanner panel. With the panel, the colours and the border animator go to
 * ToolbarBackgroundColorCallback through setSlidingColor. Without it, the bar is painted and the
 * animator started right here.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Applies the bottom bar colours chosen by setToolbarBackgroundColor on the UI thread: the
 * more-tabs panel takes its background colour, the sliding scanner panel is recoloured, and
 * ToolbarBackgroundColorCallback then paints the bar and starts the border animation.
 * The more-tabs text, dot, name and end colours are handed over with the others; MoreBottomTabs
 * takes its text colours from the current mode itself, and tempBackground is left as it is.
 */
internal class ApplyBottomBarColors(
    private val activity: SlitteActivity,
    private val tempBackground: View?,
    private val isColorModeUnchanged: Boolean,
    private val moreBackgroundColor: Int,
    private val moreTextColor: Int,
    private val moreDotColor: Int,
    private val moreBackgroundColorEnd: Int,
    private val moreNameColor: Int,
    private val barBackgroundColor: Int,
    private val barInactiveColor: Int,
    private val barBackgroundColorStart: Int,
    private val borderAnimator: ValueAnimator
) : Runnable {
    override fun run() {
        activity.moreBottomTabs?.setBackgroundColor(moreBackgroundColor)

        val slidingLayout = activity.slidingQRScannerLayout
        if (slidingLayout != null) {
            // The values are wrapped in Kotlin Ref holders because the
            // ToolbarBackgroundColorCallback constructor takes those holder types.
            val color = Ref.IntRef()
            color.element = barBackgroundColor
            val startColor = Ref.IntRef()
            startColor.element = barBackgroundColorStart
            val sameState = Ref.BooleanRef()
            sameState.element = isColorModeUnchanged
            // Gets the target and inactive colours and the activity's colour mode. The animator
            // goes into the callback, so this path never starts it directly.
            slidingLayout.setSlidingColor(barBackgroundColor, barInactiveColor, activity.locationColorMode,
                    ToolbarBackgroundColorCallback(activity, color, startColor, sameState, borderAnimator))
        } else {
            // Without the scanner panel the bar is painted here; in the same mode it is drawn in
            // one colour.
            activity.customBottomNavigationView?.setViewBackgroundColor(barBackgroundColor,
                    if (isColorModeUnchanged) barBackgroundColor else barBackgroundColorStart)
            // Started only after the bar background is set. In the panel path the callback
            // receives the animator instead.
            borderAnimator.start()
        }
    }
}
