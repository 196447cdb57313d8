// Stand-in for the maker's chayns SDK (not available): the page's JavaScript object for payment calls (window.chaynsPaymentCalls).
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/** Makes the router reachable from the page as window.chaynsPaymentCalls. */
public class PaymentCallsInterface extends CallsInterface {
    public static final String NAME = "chaynsPaymentCalls";

    public PaymentCallsInterface(All calls, ICallsWebview webview) {
        super(calls, webview, NAME);
    }
}
