// Stand-in for the maker's chayns SDK (not available): the app version block of the location settings (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** Version information the server sends with the location settings. */
public class VersionInfo {
    private Integer minVersionCode;

    /** The lowest app version code the site works with; null when the site names none. */
    public Integer getMinVersionCode() {
        return minVersionCode;
    }
}
