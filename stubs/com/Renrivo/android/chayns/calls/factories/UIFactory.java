// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's UI calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface UIFactory {
    /** Switches pull-to-refresh of the page's view on or off. */
    void pullToRefresh(boolean enabled);

    /** Tells the page of every change of the colour mode. */
    void registerDesignSettingsChange(Callback<DesignSettingsChanged.DesignSettingsResponse> callback);

    /** Sets the tapps of the bottom bar (a site's own app). */
    void setBottomTapps(SetBottomTappsCall call);
}
