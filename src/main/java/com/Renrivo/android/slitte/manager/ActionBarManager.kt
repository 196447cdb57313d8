/*
 * Works out the action bar height from the application context's theme, once in device pixels and
 * once in dp for web pages. Both return 0 when there is no app context. The dp value is derived
 * from the pixel value.
 */
package com.Renrivo.android.slitte.manager

import android.util.TypedValue
import com.Renrivo.android.slitte.SlitteApp

/**
 * The height of the app's action bar (the theme's actionBarSize), for the views and the pages
 * laid out below it.
 */
object ActionBarManager {

    /** Implemented by views that scroll together with the action bar. */
    interface FreakyScrolling {
        fun scrollView(scrollX: Int)
        fun setMenuOpened(isOpen: Boolean)
    }

    /** In pixels; 0 before the app has a context. */
    @JvmStatic
    fun getActionBarHeight(): Int {
        val context = SlitteApp.appContext ?: return 0
        val value = TypedValue()
        // 0 when the theme does not define actionBarSize.
        if (!context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }

    /** In the page's CSS pixels (dp), as a header placeholder is sized. */
    @JvmStatic
    fun getActionBarHeightForWebView(): Int {
        val context = SlitteApp.appContext ?: return 0
        // 168 px at density 3 gives 56; fractions are cut off.
        return (getActionBarHeight() / context.resources.displayMetrics.density).toInt()
    }
}
