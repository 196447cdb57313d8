/*
 * Sets the given BitmapDrawable as the image of the container background view when run; the
 * drawable is prepared by the caller.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

/**
 * Shows the decoded app background image in the container background view (location app).
 */
internal class SetContainerBackgroundImage(private val ivContainerBg: ImageView?, private val drawable: BitmapDrawable) : Runnable {
    override fun run() {
        // Without the view (chayns layout) nothing is shown.
        ivContainerBg?.setImageDrawable(drawable)
    }
}
