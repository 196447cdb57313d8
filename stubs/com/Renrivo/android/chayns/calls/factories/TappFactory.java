// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's tapp calls (taking over refresh, back and admin switch); the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface TappFactory {
    /** The page reloads itself: a pull-to-refresh calls the page instead of reloading it. */
    void setRefreshCallback(Callback<Object> callback);

    /** The page handles the back button: a back press calls the page. */
    void setBackButtonCallback(Callback<Object> callback);

    /** The page follows the admin/user switch itself: it gets 1 (admin) or 0 instead of a reload. */
    void setAdminSwitchCallback(Callback<Integer> callback);
}
