// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's network calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface NetworkFactory {
    /** Tells the page of every change of the network state (connected, type). */
    void registerNetworkListener(Callback<Object> callback);
}
