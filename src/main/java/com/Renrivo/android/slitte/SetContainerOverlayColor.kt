/*
 * Applies the colour, an ARGB int, as the overlay view's background; when there is no overlay
 * view, it does nothing.
 */
package com.Renrivo.android.slitte

import android.view.View

/**
 * Paints the overlay above the container background in its computed colour (location app).
 */
internal class SetContainerOverlayColor(private val vContainerOverlay: View?, private val color: Int) : Runnable {
    override fun run() {
        vContainerOverlay?.setBackgroundColor(color)
    }
}
