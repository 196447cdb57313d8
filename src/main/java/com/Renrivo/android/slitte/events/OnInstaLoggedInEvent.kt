package com.Renrivo.android.slitte.events

/**
 * Posted by the Insta login page when it closes: the authorization [accessCode] it got, or [canceled].
 */
class OnInstaLoggedInEvent(val accessCode: String?, val canceled: Boolean)
