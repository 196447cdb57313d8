// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's data calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public interface DataFactory {
    /** The user picks a file (of the accepted types) that is uploaded to the page's server; the page gets the server's answer, or null. */
    void uploadFile(String serverUrl, ArrayList<String> accept, Callback<Object> callback);
}
