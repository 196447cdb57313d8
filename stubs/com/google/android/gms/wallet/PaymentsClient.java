// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): loads a payment; with no payment service here the load needs the payment sheet, which answers unpaid.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class PaymentsClient {
    private final Activity activity;

    /**
     * The options, and with them the test or production environment, are ignored here; Google Pay
     * uses that environment to choose its payment backend.
     */
    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
    }

    /** A task that needs the payment sheet (AutoResolveHelper.resolveTask shows it). */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        TaskCompletionSource<PaymentData> source = new TaskCompletionSource<>();
        source.setException(new ResolutionRequired(request));
        return source.getTask();
    }

    /** The load needs the user: the payment sheet for the request. */
    static final class ResolutionRequired extends Exception {
        final PaymentDataRequest request;

        ResolutionRequired(PaymentDataRequest request) {
            super("payment sheet required");
            this.request = request;
        }
    }
}
