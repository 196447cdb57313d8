// Stand-in for the maker's chayns SDK (not available): the user's setting for one push type (read and written with Gson).
package com.Renrivo.android.chayns.api.models;

/** The user's choice for one push type, by its id. */
public class PushSetting {
    private int id;
    private boolean enabled = true;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
