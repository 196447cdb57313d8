// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's geolocation call; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface GeoLocationFactory {
    /** The device position, asking for the location permission first; null when there is none. */
    void requestGeoLocation(Callback<RequestGeoLocationCall.GeoLocation> callback);
}
