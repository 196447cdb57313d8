/*
 * Fills in the two overridden members of OAuthCodeActivity: the name urlExtra and how a result is
 * posted, here as an OnAppleLoggedInEvent on the app's event bus.
 */
package com.Renrivo.android.slitte.manager.Apple

import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.manager.OAuthCodeActivity
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The Apple web login: reports the authorization code (or the cancel) as OnAppleLoggedInEvent.
 */
class AppleActivity : OAuthCodeActivity() {
    override val urlExtra = "APPLE_URL_EXTERN"

    override fun postResult(accessCode: String?, canceled: Boolean) {
        // Listeners receive the code and the canceled flag unchanged.
        EventBus.getInstance().post(OnAppleLoggedInEvent(accessCode, canceled))
    }
}
