// Stand-in for the maker's chayns SDK (not available): a push category (key, text input, buttons) as sent to the page and attached to notifications.
package com.Renrivo.android.chayns.calls.data.push;

import java.util.List;

/** A push category in its JSON transfer form. */
public class JsonPushCategory {
    private final String key;
    private final boolean textInput;
    private final List<JsonPushCategoryButton> buttons;

    public JsonPushCategory(String key, boolean textInput, List<JsonPushCategoryButton> buttons) {
        this.key = key;
        this.textInput = textInput;
        this.buttons = buttons;
    }

    public String getKey() {
        return key;
    }

    public boolean isTextInput() {
        return textInput;
    }

    public List<JsonPushCategoryButton> getButtons() {
        return buttons;
    }
}
