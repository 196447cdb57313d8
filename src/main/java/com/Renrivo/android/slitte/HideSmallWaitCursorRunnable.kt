/*
 * A Runnable that ends the wait cursor's rotation by clearing the view's animation; it leaves the
 * view's visibility unchanged.
 */
package com.Renrivo.android.slitte

import android.widget.ImageView

/**
 * Stops the small wait cursor's rotation once its fade-out has ended.
 */
internal class HideSmallWaitCursorRunnable(private val waitCursor: ImageView) : Runnable {
    override fun run() {
        waitCursor.clearAnimation()
    }
}
