/*
 * Draws a single one-pixel line, along the top or the bottom of its bounds, under settings rows
 * and above categories.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A thin line at the top or bottom edge of a settings row or category. */
class DividerDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final boolean atTop;

    DividerDrawable(boolean atTop) {
        this.atTop = atTop;
        // A translucent color, which is why getOpacity reports TRANSLUCENT.
        paint.setColor(0x1F000000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds from 0 to 100 draw the pixel row 99 to 100 at the bottom, or 0 to 1 at the top.
        // The line always spans the full width.
        int top = atTop ? bounds.top : bounds.bottom - 1;
        canvas.drawRect(bounds.left, top, bounds.right, top + 1, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
