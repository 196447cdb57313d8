package com.Renrivo.android.slitte.events

/**
 * Asks the activity to switch the NFC reader on ([isActivate] true) or off.
 */
class OnNFCEvent(val isActivate: Boolean)
