/*
 * Starts a Google Pay payment for a page. The request JSON becomes a PaymentDataRequest and the
 * Wallet payments client loads it. AutoResolveHelper shows the sheet under GOOGLE_PAY_REQUEST, so
 * the result arrives in the activity. The one-shot GOOGLEPAY_PAYMENT_REQUEST callback then answers
 * the page with the payment data as JSON.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.PaymentFactory
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.Wallet

/**
 * Factory of a page's payment calls, built around the page's [IChaynsWebView]: a Google Pay payment shows Google
 * Pay's payment sheet (request [GOOGLE_PAY_REQUEST]); SlitteActivity hands the sheet's result to
 * GOOGLEPAY_PAYMENT_REQUEST, which answers the page with the payment data, or null when nothing was paid.
 */
class ChaynsPaymentFactory(internal val webView: IChaynsWebView) : PaymentFactory {

    override fun googlePayPayment(paymentDataRequest: String?, callback: Callback<String?>) {
        // Registered before the sheet opens and removed on its first value, so one payment answers
        // the page once. A null PaymentData is answered as null.
        webView.setCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST, IValueCallback<PaymentData?> { data ->
            webView.removeCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)
            callback.callback(data?.toJson())
        })
        val client = Wallet.getPaymentsClient(webView.activity, Wallet.WalletOptions.Builder().build())
        // The activity receives the sheet's outcome under GOOGLE_PAY_REQUEST; nothing is returned
        // to the page here.
        AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(paymentDataRequest)),
                webView.activity, GOOGLE_PAY_REQUEST)
    }

    companion object {
        /** Request code of Google Pay's payment sheet; SlitteActivity hands its result to the page. */
        const val GOOGLE_PAY_REQUEST = 31245
    }
}
