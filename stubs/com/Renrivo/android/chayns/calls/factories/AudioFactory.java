// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's radio (audio stream) calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** Tells the page the state of the site's audio stream from now on, at every change. */
public interface AudioFactory {
    void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback);
}
