// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's beacon search call; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** Starts (or cancels) the page's background search for beacons; the answer tells whether it was taken. */
public interface BeaconFactory {
    void detectBeacons(DetectBeaconsCall call, Callback<Boolean> callback);
}
