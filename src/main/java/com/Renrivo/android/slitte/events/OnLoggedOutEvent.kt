package com.Renrivo.android.slitte.events

/**
 * Posted after the user was logged out.
 */
class OnLoggedOutEvent
