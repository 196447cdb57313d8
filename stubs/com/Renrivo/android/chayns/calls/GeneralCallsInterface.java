// Stand-in for the maker's chayns SDK (not available): the page's JavaScript object for the general chayns calls (window.chaynsCalls).
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/** Makes the router reachable from the page as window.chaynsCalls. */
public class GeneralCallsInterface extends CallsInterface {
    public static final String NAME = "chaynsCalls";

    public GeneralCallsInterface(All calls, ICallsWebview webview) {
        super(calls, webview, NAME);
    }
}
