// Stand-in for the maker's chayns SDK (not available): a push category with its buttons (read with Gson).
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;
import java.util.List;

/** A category of pushes, keyed by name, with the buttons its pushes show. */
public class PushCategory {
    private String key;
    private boolean textInput;
    private List<PushCategoryButton> buttons = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public boolean getTextInput() {
        return textInput;
    }

    public List<PushCategoryButton> getButtons() {
        return buttons;
    }
}
