// Stand-in for the maker's icon library (com.Renrivo.android.icons.iconify, not available): finds Font Awesome icons by name and draws them as drawables and bitmaps.
package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the code points of the Font Awesome icons by name ("fa-cog" or "cog") and draws an icon in
 * a style's typeface (see {@link Iconify#getTypeface}). An unknown name gives null.
 */
public class FAIconManager {
    private static FAIconManager instance;

    private static final Iconify.FAIconStyle[] ALL_STYLES = {
            Iconify.FAIconStyle.REGULAR, Iconify.FAIconStyle.SOLID, Iconify.FAIconStyle.LIGHT};

    /** Font Awesome 5 code points of the icons the app and its tapps name. */
    private static final Object[][] CODE_POINTS = {
            {"arrow-left", 0xf060}, {"arrow-right", 0xf061}, {"bars", 0xf0c9}, {"bell", 0xf0f3},
            {"bicycle", 0xf206}, {"calendar", 0xf133}, {"camera", 0xf030}, {"check", 0xf00c},
            {"chevron-left", 0xf053}, {"chevron-right", 0xf054}, {"cog", 0xf013}, {"comment", 0xf075},
            {"comments", 0xf086}, {"credit-card", 0xf09d}, {"ellipsis-h", 0xf141}, {"envelope", 0xf0e0},
            {"euro-sign", 0xf153}, {"exclamation-triangle", 0xf071}, {"eye", 0xf06e}, {"eye-slash", 0xf070},
            {"file", 0xf15b}, {"gift", 0xf06b}, {"globe", 0xf0ac}, {"heart", 0xf004}, {"home", 0xf015},
            {"image", 0xf03e}, {"images", 0xf302}, {"info", 0xf129}, {"info-circle", 0xf05a},
            {"lightbulb", 0xf0eb}, {"lightbulb-on", 0xf672}, {"list", 0xf03a}, {"lock", 0xf023},
            {"map", 0xf279}, {"map-marker", 0xf041}, {"minus", 0xf068}, {"music", 0xf001},
            {"newspaper", 0xf1ea}, {"phone", 0xf095}, {"plus", 0xf067}, {"qrcode", 0xf029},
            {"question", 0xf128}, {"question-circle", 0xf059}, {"redo", 0xf01e}, {"repeat", 0xf01e},
            {"search", 0xf002}, {"search-plus", 0xf00e}, {"shopping-cart", 0xf07a}, {"sign-in", 0xf090},
            {"sign-out", 0xf08b}, {"star", 0xf005}, {"th", 0xf00a}, {"ticket", 0xf145}, {"times", 0xf00d},
            {"trophy", 0xf091}, {"unlock", 0xf09c}, {"user", 0xf007}, {"users", 0xf0c0},
            {"users-cog", 0xf509}, {"video", 0xf03d}, {"wifi", 0xf1eb}, {"wifi-slash", 0xf6ac}};

    private final Context context;
    private final Map<String, Character> codePoints = new HashMap<>();

    private FAIconManager(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
        for (Object[] entry : CODE_POINTS) {
            codePoints.put((String) entry[0], (char) (int) (Integer) entry[1]);
        }
    }

    public static synchronized FAIconManager getInstance(Context context) {
        if (instance == null) {
            instance = new FAIconManager(context);
        }
        return instance;
    }

    /**
     * The icon of a name such as "fa-cog"; of a list of names ("fa-user fa-users-cog") the first
     * known one. Null when no name is known.
     */
    public FAIcon getFAIcon(String iconName) {
        if (iconName == null) {
            return null;
        }
        for (String part : iconName.trim().split("\\s+")) {
            String key = part.startsWith("fa-") ? part.substring(3) : part;
            Character code = codePoints.get(key);
            if (code != null) {
                return new FAIcon("fa-" + key, code, ALL_STYLES);
            }
        }
        return null;
    }

    /** The icon as a drawable of the given size (width 0: square of the height), colour and inner padding. */
    public Drawable getIconDrawable(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height, int color, boolean withShadow, int padding) {
        Context ctx = context != null ? context : this.context;
        return new IconDrawable(ctx, icon, style, width > 0 ? width : height, height > 0 ? height : width, color, withShadow, padding);
    }

    /** The icon drawn into a bitmap of the given size. */
    public Bitmap getBitmap(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height, int color, boolean withShadow, int padding) {
        Drawable drawable = getIconDrawable(context, icon, style, width, height, color, withShadow, padding);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws one glyph centred in its bounds, as large as the bounds less the padding allow. */
    private static final class IconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;
        private final int width;
        private final int height;
        private final int padding;

        IconDrawable(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height, int color, boolean withShadow, int padding) {
            this.text = icon != null ? String.valueOf(icon.getUnicode()) : "";
            this.width = width;
            this.height = height;
            this.padding = padding;
            Iconify.FAIconStyle drawStyle = style;
            if (icon != null && (drawStyle == null || !supports(icon, drawStyle))) {
                drawStyle = icon.getStyles()[0];
            }
            if (context != null) {
                paint.setTypeface(Iconify.getTypeface(context, drawStyle));
            }
            paint.setColor(color);
            paint.setTextAlign(Paint.Align.CENTER);
            if (withShadow) {
                paint.setShadowLayer(2f, 0f, 1f, 0x66000000);
            }
            setBounds(0, 0, width, height);
        }

        private static boolean supports(FAIcon icon, Iconify.FAIconStyle style) {
            for (Iconify.FAIconStyle s : icon.getStyles()) {
                if (s == style) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void draw(Canvas canvas) {
            if (text.isEmpty()) {
                return;
            }
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height()) - 2f * padding;
            if (size <= 0) {
                return;
            }
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
