// Stand-in for the maker's chayns SDK (not available): a push category button as sent to the page.
package com.Renrivo.android.chayns.calls.data.push;

/** A button of a push category. */
public class JsonPushCategoryButton {
    private final String id;
    private final String title;
    private final boolean activeMode;
    private final JsonPushCategoryIcon icon;

    public JsonPushCategoryButton(String id, String title, boolean activeMode, JsonPushCategoryIcon icon) {
        this.id = id;
        this.title = title;
        this.activeMode = activeMode;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActiveMode() {
        return activeMode;
    }

    public JsonPushCategoryIcon getIcon() {
        return icon;
    }
}
