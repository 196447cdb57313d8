// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): a page's payment request, as Google Pay's JSON.
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    /** The request from its JSON; unreadable JSON gives an IllegalArgumentException. */
    public static PaymentDataRequest fromJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("not a payment data request: " + json, e);
        }
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
