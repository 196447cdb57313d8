// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the compass call; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** Reads the compass for the page, once or every updateInterval ms (0: every sensor event). */
public interface CompassFactory {
    void getCompassData(boolean onGoing, int updateInterval, Callback<GetCompassDataCall.CompassData> callback);
}
