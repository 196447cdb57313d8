// Stand-in for the maker's chayns SDK (not available): a tapp of the site as the server or the page lists it (read with Gson).
package com.Renrivo.android.chayns.api.models;

import java.io.Serializable;

/** One tapp (page) of the site. */
public class Tapp implements Serializable {
    private int tappId;
    private String name;
    private boolean injectHeader;
    private boolean urlLoaded;

    public int getTappId() {
        return tappId;
    }

    public void setTappId(int tappId) {
        this.tappId = tappId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    public boolean getUrlLoaded() {
        return urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        this.urlLoaded = urlLoaded;
    }
}
