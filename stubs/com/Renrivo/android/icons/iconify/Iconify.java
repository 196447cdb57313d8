// Stand-in for the maker's icon library (com.Renrivo.android.icons.iconify, not available): Font Awesome styles, their typefaces and "{fa-name}" icon text.
package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

public final class Iconify {
    private static final Map<FAIconStyle, Typeface> TYPEFACES = new EnumMap<>(FAIconStyle.class);

    private Iconify() {
    }

    /** The Font Awesome styles; the number is the one a tapp or page gives for the style. */
    public enum FAIconStyle {
        REGULAR(0, "fonts/fa-regular-400.ttf"),
        SOLID(1, "fonts/fa-solid-900.ttf"),
        LIGHT(2, "fonts/fa-light-300.ttf");

        private final int value;
        private final String fontAsset;

        FAIconStyle(int value, String fontAsset) {
            this.value = value;
            this.fontAsset = fontAsset;
        }

        public int getValue() {
            return value;
        }

        /** The style with the given number, or REGULAR for an unknown number. */
        public static FAIconStyle fromInt(int value) {
            for (FAIconStyle style : values()) {
                if (style.value == value) {
                    return style;
                }
            }
            return REGULAR;
        }
    }

    /** Icons written as text in the "{fa-name}" form that IconTextView draws. */
    public enum IconValue {
        fa_cog;

        public String formattedName() {
            return "{" + name().replace('_', '-') + "}";
        }
    }

    /**
     * The typeface of a style, loaded once from the app's assets (fonts/fa-*.ttf); without that
     * font file the default typeface is used.
     */
    public static synchronized Typeface getTypeface(Context context, FAIconStyle style) {
        FAIconStyle key = style != null ? style : FAIconStyle.REGULAR;
        Typeface typeface = TYPEFACES.get(key);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), key.fontAsset);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            TYPEFACES.put(key, typeface);
        }
        return typeface;
    }
}
