// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the AR model call (272); the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import android.net.Uri;

import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/** Shows AR models for the page. */
public interface ARFactory {
    void showARModel(Uri modelUrl, Callback<Integer> onError, Callback<ArrayList<ShowARModelCall.MediaResult>> onSuccess);
}
