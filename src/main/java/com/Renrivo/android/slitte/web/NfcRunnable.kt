/*
 * Each run only posts OnNFCEvent(true) on the app's EventBus; whoever handles that event does the
 * switching.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Switches NFC reading on for a page whose URL asks for it (##usenfc##); [ChaynsWebView.reset]
 * switches it off again.
 */
internal class NfcRunnable : Runnable {
    override fun run() {
        EventBus.getInstance().post(OnNFCEvent(true))
    }
}
