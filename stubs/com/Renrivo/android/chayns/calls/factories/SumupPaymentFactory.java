// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's card payment call through SumUp; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface SumupPaymentFactory {
    void sumupPayment(double amount, String currency, String title, Callback<SumupPaymentCall.SumupPaymentResult> callback);
}
