package com.Renrivo.android.sdk.login.events

/**
 * Posted when the logout is done.
 */
class OnLogoutDoneEvent
