package com.Renrivo.android.slitte.events

import android.content.Intent

/**
 * Carries an NFC [intent] the system delivered to the app.
 */
class OnNFCReceivedFromSystemIntentEvent(val intent: Intent?)
