// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's UI action calls (app screens, rating); the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface UIActionFactory {
    /** Opens one of the app's own screens (0 settings, 1 push settings). */
    void startInternalActivity(int activity);

    /** Opens the app's store page for a rating; the answer tells whether it opened. */
    void openAppRating(Callback<Boolean> callback);
}
