// Stand-in for the maker's chayns SDK (not available): one site's myChayns push switch.
package com.Renrivo.android.chayns.api.models;

/** Whether pushes of a site are enabled for the user. */
public class MyChaynsPushContents {
    private boolean enabled;
    private String siteId;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
