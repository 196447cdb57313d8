package com.Renrivo.android.slitte.keyboard

/**
 * Told by the [KeyboardHeightProvider] when the soft keyboard's height changes.
 */
interface KeyboardHeightObserver {
    /**
     * @param height the keyboard height in pixels, 0 when it is closed
     * @param orientation the screen orientation (Configuration.ORIENTATION_*)
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
