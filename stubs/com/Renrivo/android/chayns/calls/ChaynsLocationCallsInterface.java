// Stand-in for the maker's chayns SDK (not available): the site (location) page's JavaScript object for its chayns calls (window.chaynsLocationCalls).
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/** Makes the router reachable from the site page as window.chaynsLocationCalls. */
public class ChaynsLocationCallsInterface extends CallsInterface {
    public static final String NAME = "chaynsLocationCalls";

    public ChaynsLocationCallsInterface(All calls, ICallsWebview webview) {
        super(calls, webview, NAME);
    }
}
