package com.Renrivo.android.sdk.login.events

/**
 * Posted when a (Facebook) login ended; [isSuccess] tells whether it succeeded.
 */
class OnLoginDoneEvent(val isSuccess: Boolean)
