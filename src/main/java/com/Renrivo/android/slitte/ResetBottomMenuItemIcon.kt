/*
 * Detaches rlMenuItem from whatever parent holds it and makes itemIcon visible again. A null view
 * or a missing parent skips that step, so a second run only sets the visibility again.
 */
package com.Renrivo.android.slitte

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Undoes ChangeBottomMenuItemIcon: removes the bitmap container from the bottom navigation item
 * and shows the item's own icon again.
 */
internal class ResetBottomMenuItemIcon(private val itemIcon: ImageView?, private val rlMenuItem: View?) : Runnable {
    override fun run() {
        (rlMenuItem?.parent as? ViewGroup)?.removeView(rlMenuItem)
        itemIcon?.visibility = View.VISIBLE
    }
}
