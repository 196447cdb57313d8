// Stand-in for the maker's chayns SDK (not available): the site's imprint and privacy tapps, as read from the location settings.
package com.Renrivo.android.chayns.api.models;

/** Which tapps (and with which URL parameters) show the site's imprint and privacy policy. */
public class Imprint {
    private int imprintTappId;
    private String imprintParam;
    private int privacyTappId;
    private String privacyParam;

    public int getImprintTappId() {
        return imprintTappId;
    }

    public String getImprintParam() {
        return imprintParam;
    }

    public int getPrivacyTappId() {
        return privacyTappId;
    }

    public String getPrivacyParam() {
        return privacyParam;
    }
}
