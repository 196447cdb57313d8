// Stand-in for the maker's chayns SDK (not available): how a tapp is laid out (its view mode).
package com.Renrivo.android.chayns.api.models;

/** Layout options of a tapp. */
public class LayoutOptions {

    public enum ViewModes {
        NORMAL, EXCLUSIVE
    }

    private ViewModes viewMode = ViewModes.NORMAL;

    public ViewModes getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewModes viewMode) {
        this.viewMode = viewMode;
    }
}
