// Stand-in for the maker's chayns SDK (not available): the icon of a push category button as sent to the page.
package com.Renrivo.android.chayns.calls.data.push;

/** Icon name and colour. */
public class JsonPushCategoryIcon {
    private final String value;
    private final String color;

    public JsonPushCategoryIcon(String value, String color) {
        this.value = value;
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
