// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): the payment a payment screen returns; no payment service is here, so there is never one (unpaid).
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** The payment in a payment screen's result; none is ever made here, so always null. */
    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public String toJson() {
        return json;
    }
}
