package com.Renrivo.android.slitte.events

/**
 * Posted by the Paypal login page when it closes: the authorization [accessCode] it got, or [canceled].
 */
class OnPaypalLoggedInEvent(val accessCode: String?, val canceled: Boolean)
