// Stand-in for the maker's chayns SDK (not available): the web view as the calls router sees it; the app's call wrapper implements it.
package com.Renrivo.android.chayns.calls.data;

import android.app.Activity;
import android.webkit.WebView;

/**
 * What the calls interfaces need from the app's web view wrapper: the web view to register their
 * JavaScript objects on and to send the answers to, and the activity that hosts it.
 */
public interface ICallsWebview {

    /** The hosting activity; calls are handed to the factories on its main thread. */
    Activity getActivity();

    /** The web view whose page makes the calls (JavaScript interfaces are added to it). */
    WebView getWebView();
}
