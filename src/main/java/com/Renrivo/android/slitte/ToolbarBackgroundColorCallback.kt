/*
 * Applies a target background color to the custom bottom navigation view once the callback fires,
 * then starts the given color animation. The color, start color and same-state flag are shared Ref
 * holders, so the values read are those present when the callback runs, not at construction.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import kotlin.jvm.internal.Ref

internal class ToolbarBackgroundColorCallback(
    private val activity: SlitteActivity,
    private val color: Ref.IntRef,
    private val startColor: Ref.IntRef,
    private val isSameState: Ref.BooleanRef,
    private val colorAnimation: ValueAnimator
) :
    Callback<Void> {
    override fun callback(o: Void?) {
        if (!activity.isCurrentBackgroundColor(activity.customBottomNavigationView, color.element)) {
            // In the same state the view gets the target color for both arguments; otherwise the
            // start color is passed as the second.
            if (isSameState.element) {
                activity.customBottomNavigationView?.setViewBackgroundColor(
                    color.element,
                    color.element
                )
            } else {
                activity.customBottomNavigationView?.setViewBackgroundColor(
                    color.element,
                    startColor.element
                )
            }
            val legacyDarkMode: Boolean = if (SlitteApp.isChaynsApp()) {
                SlitteApp.isDarkModeOn(SlitteActivity.getInstance())
                        || activity.locationColorMode === ColorManager.MODE.DARK
                        || (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode === ColorManager.MODE.DARK)
            } else {
                false
            }
            val fragmentBackgroundColor = if (legacyDarkMode) {
                ContextCompat.getColor(
                    activity,
                    R.color.fragment_background_dark_mode
                )
            } else {
                ContextCompat.getColor(
                    activity,
                    R.color.fragment_background_light_mode
                )
            }
            if (!activity.isFirstImageShown && activity.slidingQRScannerLayout != null) activity.slidingQRScannerLayout!!.setBackgroundColor(
                fragmentBackgroundColor
            )
            // The navigation bar color changes only when the scanner layout is nearly opaque; a
            // null layout counts as alpha 0 and is skipped.
            if ((activity.slidingQRScannerLayout?.alpha ?: 0f) > 0.9f) {
                SlitteApp.setNavigationBarColor(activity, legacyDarkMode)
            }
        }
        // The animation starts even when the view already had the target color.
        colorAnimation.start()
    }
}
