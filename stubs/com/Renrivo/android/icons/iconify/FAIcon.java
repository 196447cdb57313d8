// Stand-in for the maker's icon library (com.Renrivo.android.icons.iconify, not available): one Font Awesome icon, its code point and the styles it exists in.
package com.Renrivo.android.icons.iconify;

public class FAIcon {
    private final String name;
    private final char unicode;
    private final Iconify.FAIconStyle[] styles;

    public FAIcon(String name, char unicode, Iconify.FAIconStyle[] styles) {
        this.name = name;
        this.unicode = unicode;
        this.styles = styles;
    }

    public String getName() {
        return name;
    }

    public char getUnicode() {
        return unicode;
    }

    public Iconify.FAIconStyle[] getStyles() {
        return styles;
    }
}
