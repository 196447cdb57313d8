// Stand-in for the SumUp reader SDK (com.sumup:merchant-sdk, not served): starts the checkout screen for a payment; its result extras name the outcome.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public final class SumUpAPI {
    private SumUpAPI() {
    }

    /** The result extras of the checkout screen. */
    public static final class Response {
        public static final String RESULT_CODE = "result-code";
        public static final String MESSAGE = "message";
        public static final String TX_CODE = "tx-code";

        public static final class ResultCode {
            public static final int SUCCESSFUL = 1;
            public static final int ERROR_TRANSACTION_FAILED = 2;
            public static final int ERROR_NOT_LOGGED_IN = 4;

            private ResultCode() {
            }
        }

        private Response() {
        }
    }

    /** Opens the checkout screen for the payment; its answer comes to activity.onActivityResult(requestCode). */
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        // Only SumUpState.init is checked here, and no merchant login is needed, unlike the SDK,
        // which answers ERROR_NOT_LOGGED_IN without one.
        if (!SumUpState.isInitialized()) {
            throw new IllegalStateException("SumUpState.init was not called");
        }
        Intent intent = new Intent(activity, CheckoutActivity.class);
        intent.putExtra(CheckoutActivity.EXTRA_TOTAL, payment.getTotal().toPlainString());
        intent.putExtra(CheckoutActivity.EXTRA_CURRENCY, payment.getCurrency().name());
        intent.putExtra(CheckoutActivity.EXTRA_TITLE, payment.getTitle());
        activity.startActivityForResult(intent, requestCode);
    }
}
