/*
 * Runs as a posted task with everything it needs captured at construction. Each run rebuilds
 * rlMenuItem's content from scratch. It copies the width, height and top margin of the item's
 * original icon and attaches the container to the item if it has no parent. Last, it hides the
 * original icon.
 */
package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView

/**
 * Shows a loaded bitmap as the icon of a bottom navigation item: the bitmap goes into the
 * rlMenuItem container at the place and size of the item's own icon, which is hidden.
 */
internal class ChangeBottomMenuItemIcon(
    private val itemIcon: ImageView?,
    private val rlMenuItem: View,
    private val iconLayoutParams: ViewGroup.LayoutParams?,
    private val item: BottomNavigationItemView?,
    private val icon: Bitmap
) : Runnable {
    override fun run() {
        // A container that is not a ViewGroup cannot hold the image, so the task does nothing and
        // the original icon stays visible.
        val container = rlMenuItem as? ViewGroup ?: return
        val imageView = ImageView(container.context)
        imageView.setImageBitmap(icon)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // A changed icon replaces the one shown before.
        container.removeAllViews()
        // Without the original params, the size falls back to wrap content, so the bitmap shows at
        // its own size.
        val params = RelativeLayout.LayoutParams(
                iconLayoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                iconLayoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The top margin is copied only when the icon's params carry margins; otherwise it is 0.
        params.topMargin = (iconLayoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        container.addView(imageView, params)
        // A freshly inflated container is not attached yet.
        if (container.parent == null) {
            item?.addView(container)
        }
        // INVISIBLE rather than GONE, so the hidden icon keeps its space in the item's layout.
        itemIcon?.visibility = View.INVISIBLE
    }
}
