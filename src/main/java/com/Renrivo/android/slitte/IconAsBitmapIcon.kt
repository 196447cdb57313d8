/*
 * Renders one glyph string as a Drawable. The caller supplies a prepared TextPaint, the glyph text
 * and a size, and draw paints the glyph in the stored colour, centred in the current bounds.
 * sizeRes sets those bounds. The intrinsic size only reports the constructor's width and height,
 * so bounds must still be set, for example through sizeRes, before drawing. Alpha and colour
 * filter go straight to the paint.
 */
package com.Renrivo.android.slitte

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.Iconify

/**
 * Draws one Font Awesome glyph (chars) with the prepared textPaint, centred in a width x height
 * box; SlitteActivity.iconAsBitmap draws it into the bitmap of a tab icon.
 * The last four arguments name the icon to draw and its colour (-1 = white).
 */
internal class IconAsBitmapIcon(
    private val context: Context,
    private val textPaint: TextPaint,
    private val chars: String,
    private val textBounds: Rect,
    private val width: Int,
    private val height: Int,
    private val faIcon: FAIcon,
    private val style: Iconify.FAIconStyle,
    iconContext: Context,
    icon: FAIcon,
    private val color: Int,
    iconStyle: Iconify.FAIconStyle
) : Drawable() {

    /** Sets the drawing box in pixels; returns this drawable. */
    fun sizeRes(width: Int, height: Int): IconAsBitmapIcon {
        setBounds(0, 0, width, height)
        return this
    }

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun draw(canvas: Canvas) {
        // The colour is written to the paint on every draw, so it replaces whatever colour the
        // caller left on that paint.
        textPaint.color = color
        val fm = textPaint.fontMetrics
        // The paint is centre-aligned, so x is the middle; the baseline puts the line box (ascent
        // to descent) in the middle of the box.
        val box = bounds
        val x = box.exactCenterX()
        // Example: with ascent -30 and descent 10 in a box centred at y 50, the baseline is 50 -
        // (-20)/2 = 60, so the glyph spans 30 to 70.
        val y = box.exactCenterY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(chars, x, y, textPaint)
    }

    /**
     * Alpha and colour filter change the passed-in textPaint object itself, so they also apply to
     * any other drawing the caller does with that paint.
     */
    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    /**
     * Reports TRANSLUCENT because the glyph covers only part of the box, and the paint may carry
     * alpha.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
