/*
 * Plugs the Instagram web login into the shared code-catching activity. It names the intent extra
 * that carries the authorize URL and forwards the outcome, a code or a cancel, on the app's event
 * bus.
 */
package com.Renrivo.android.slitte.manager.Instagram

import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.manager.OAuthCodeActivity
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The Instagram web login: reports the authorization code (or the cancel) as OnInstaLoggedInEvent.
 */
class InstaActivity : OAuthCodeActivity() {
    override val urlExtra = "INSTA_URL_EXTERN"

    override fun postResult(accessCode: String?, canceled: Boolean) {
        EventBus.getInstance().post(OnInstaLoggedInEvent(accessCode, canceled))
    }
}
