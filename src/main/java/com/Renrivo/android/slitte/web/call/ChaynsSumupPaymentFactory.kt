/*
 * Runs a SumUp card payment for a page. sumupPayment registers a one-shot SUMUP_PAYMENT callback,
 * builds a SumUpPayment from amount, currency and title, and starts SumUp's checkout under
 * SUMUP_REQUEST. The activity's result intent comes back through that callback and is reduced to
 * result code, message and transaction code for the page.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Intent
import com.Renrivo.android.chayns.calls.action.general.SumupPaymentCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.SumupPaymentFactory
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpPayment
import java.math.BigDecimal

/**
 * Factory of a page's SumUp payment calls, built around the page's [IChaynsWebView]: opens SumUp's checkout
 * (request [SUMUP_REQUEST]); SlitteActivity hands the checkout's result to SUMUP_PAYMENT, which answers the page.
 */
class ChaynsSumupPaymentFactory(internal val webView: IChaynsWebView) : SumupPaymentFactory {

    override fun sumupPayment(amount: Double, currency: String?, title: String?, callback: Callback<SumupPaymentCall.SumupPaymentResult>) {
        // The callback removes itself on its first value, so one checkout answers the page once.
        webView.setCallback(ChaynsWebViewCallback.SUMUP_PAYMENT, IValueCallback<Intent?> { data ->
            webView.removeCallback(ChaynsWebViewCallback.SUMUP_PAYMENT)
            val extras = data?.extras
            // A missing intent or missing extras give result code 0 with a null message and a null
            // transaction code.
            callback.callback(SumupPaymentCall.SumupPaymentResult(extras?.getInt(SumUpAPI.Response.RESULT_CODE) ?: 0,
                    extras?.getString(SumUpAPI.Response.MESSAGE), extras?.getString(SumUpAPI.Response.TX_CODE)))
        })
        // BigDecimal.valueOf uses the double's decimal string, so 12.5 becomes exactly 12.5. A
        // null currency defaults to EUR, and a code that is not a SumUpPayment.Currency name
        // throws from valueOf before checkout starts.
        val payment = SumUpPayment.builder()
                .total(BigDecimal.valueOf(amount))
                .currency(SumUpPayment.Currency.valueOf(currency ?: "EUR"))
                .title(title)
                .build()
        SumUpAPI.checkout(webView.activity, payment, SUMUP_REQUEST)
    }

    companion object {
        /** Request code of SumUp's checkout; SlitteActivity hands its result to the page. */
        const val SUMUP_REQUEST = 32000
    }
}
