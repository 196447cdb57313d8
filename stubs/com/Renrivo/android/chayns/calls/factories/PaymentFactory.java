// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's Google Pay call; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface PaymentFactory {
    /** Pays by Google Pay with the page's payment data request (JSON); the answer is the payment data (JSON), or null when unpaid. */
    void googlePayPayment(String paymentDataRequest, Callback<String> callback);
}
