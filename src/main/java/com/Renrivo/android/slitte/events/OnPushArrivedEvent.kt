package com.Renrivo.android.slitte.events

/**
 * Posted when a push message arrived while the app runs; [pushMessage] is its JSON, handed to the page.
 */
class OnPushArrivedEvent(val pushMessage: String?)
