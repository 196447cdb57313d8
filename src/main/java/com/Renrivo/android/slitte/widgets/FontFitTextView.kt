/*
 * Keeps a one-line text inside the view's width. On each new text and each new width it picks the
 * largest text size, up to the size the view was created with.
 */
package com.Renrivo.android.slitte.widgets

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one line text view that makes its text smaller until it fits its width.
 */
class FontFitTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * The size from the layout or style, read once after the TextView is built. Every refit
     * searches down from it, so a shorter text can grow back to it.
     */
    private val maxTextSize = textSize
    private val testPaint = Paint()

    init {
        maxLines = 1
    }

    private fun refitText(text: String, textWidth: Int) {
        // Before layout the width is 0, so nothing is measured until onSizeChanged reports a real
        // width.
        if (textWidth <= 0) return
        val targetWidth = textWidth - paddingLeft - paddingRight
        var high = maxTextSize
        // 2 px is the floor: a text that does not fit even at that size is still set to 2 px.
        var low = 2f
        testPaint.set(paint)
        // binary search for the largest size whose text fits
        while (high - low > 0.5f) {
            val size = (high + low) / 2
            testPaint.textSize = size
            // Example with maxTextSize 40: the first try is 21. If the text is at least as wide as
            // the target there, high becomes 21 and the next try is 11.5; otherwise low becomes 21
            // and the next try is 30.5. The loop stops once the range is 0.5 px or less, and low
            // is then the largest tried size that fit.
            if (testPaint.measureText(text) >= targetWidth) high = size else low = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        refitText(text?.toString() ?: "", width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a width change refits; a height change keeps the size.
        if (w != oldw) refitText(text.toString(), w)
    }
}
