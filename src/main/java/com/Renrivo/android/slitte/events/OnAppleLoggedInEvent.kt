package com.Renrivo.android.slitte.events

/**
 * Posted by the Apple login page when it closes: the authorization [accessCode] it got, or [canceled].
 */
class OnAppleLoggedInEvent(val accessCode: String?, val canceled: Boolean)
