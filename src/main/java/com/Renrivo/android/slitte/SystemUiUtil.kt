/*
 * Switches the three fullscreen flags on or off in a system UI visibility bitmask.
 */
package com.Renrivo.android.slitte

import android.view.View

/**
 * Builds system UI visibility flags.
 */
object SystemUiUtil {

    private const val FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    /**
     * Returns [currentFlags] with the fullscreen flags (status bar, navigation bar, sticky
     * immersive) set when [fullscreen] is true, or cleared when it is false.
     */
    @JvmStatic
    fun getFullscreen(currentFlags: Int, fullscreen: Boolean): Int {
        // Other bits pass through unchanged. For example, with LAYOUT_STABLE also set, false
        // clears only the three fullscreen flags and keeps LAYOUT_STABLE.
        return if (fullscreen) currentFlags or FULLSCREEN_FLAGS else currentFlags and FULLSCREEN_FLAGS.inv()
    }
}
