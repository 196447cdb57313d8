package com.Renrivo.android.slitte.events

/**
 * Asks the start login screen to go on to the main activity after a login.
 */
class OnStartSlitteActivityEvent
