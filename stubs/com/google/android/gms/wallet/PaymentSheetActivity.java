// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): the payment sheet; no payment service or card is here, so it answers cancelled (unpaid).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.os.Bundle;

public class PaymentSheetActivity extends Activity {
    static final String EXTRA_REQUEST = "paymentDataRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
