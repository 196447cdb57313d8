/*
 * Holds one global Typeface that initialize replaces with the bundled asset font. The default is
 * kept when the app context is missing or loading fails.
 */
package com.Renrivo.android.slitte.manager

import android.graphics.Typeface
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log

/**
 * The app's own font (bundled in assets), loaded once at start for the menu texts.
 */
object FontManager {
    private const val FONT_NAME = "TobitHeadline.ttf"

    /** The font of the menu entries; the system font until initialize has run. */
    @JvmField
    var NORMAL: Typeface = Typeface.DEFAULT

    /** Asset path of the app's font. */
    @JvmStatic
    fun getFontName(): String = FONT_NAME

    @JvmStatic
    fun initialize() {
        val context = SlitteApp.appContext ?: return
        try {
            // createFromAsset throws for a missing or unreadable asset, and the catch then keeps
            // the previous font in NORMAL.
            NORMAL = Typeface.createFromAsset(context.assets, FONT_NAME)
        } catch (e: Exception) {
            Log.w("FontManager", e, "font $FONT_NAME not loaded")
        }
    }
}
