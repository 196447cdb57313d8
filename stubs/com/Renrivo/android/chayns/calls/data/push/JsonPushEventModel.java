// Stand-in for the maker's chayns SDK (not available): a received push as handed to the page (serialized with Gson into the chaynsPush event).
package com.Renrivo.android.chayns.calls.data.push;

import java.util.HashMap;
import java.util.Map;

/** One push message: its title, text and the data fields it came with. */
public class JsonPushEventModel {
    private final String title;
    private final String message;
    private final Map<String, String> data;

    public JsonPushEventModel(String title, String message, Map<String, String> data) {
        this.title = title;
        this.message = message;
        this.data = data != null ? data : new HashMap<>();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getData() {
        return data;
    }
}
