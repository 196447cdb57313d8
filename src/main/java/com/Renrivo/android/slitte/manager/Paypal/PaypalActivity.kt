/*
 * Specializes OAuthCodeActivity for one login: it supplies the urlExtra key the base class asks
 * for and forwards the resulting code and cancel flag, both unchanged, to EventBus subscribers as
 * one OnPaypalLoggedInEvent.
 */
package com.Renrivo.android.slitte.manager.Paypal

import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.manager.OAuthCodeActivity
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The PayPal web login: reports the authorization code (or the cancel) as OnPaypalLoggedInEvent.
 */
class PaypalActivity : OAuthCodeActivity() {
    override val urlExtra = "PAYPAL_URL_EXTERN"

    override fun postResult(accessCode: String?, canceled: Boolean) {
        EventBus.getInstance().post(OnPaypalLoggedInEvent(accessCode, canceled))
    }
}
