// Stand-in for the SumUp reader SDK (com.sumup:merchant-sdk, not served): the checkout screen; with no card reader connected it takes no payment and answers "transaction failed".
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CheckoutActivity extends Activity {
    static final String EXTRA_TOTAL = "total";
    static final String EXTRA_CURRENCY = "currency";
    static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub always answers a failed, unpaid transaction without showing a screen, whereas
        // the SDK's checkout takes the card payment through a connected reader.
        Intent result = new Intent();
        result.putExtra(SumUpAPI.Response.RESULT_CODE, SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED);
        result.putExtra(SumUpAPI.Response.MESSAGE, "No card reader connected: "
                + getIntent().getStringExtra(EXTRA_TOTAL) + " " + getIntent().getStringExtra(EXTRA_CURRENCY) + " not paid");
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
