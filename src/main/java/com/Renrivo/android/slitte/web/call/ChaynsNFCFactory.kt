/*
 * Turns a page's NFC requests into web view callbacks plus a reading switch on the EventBus. Each
 * get call registers its own slot and posts OnNFCEvent(true). stopNFC clears both slots and posts
 * OnNFCEvent(false).
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.NFCFactory
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's NFC calls, built around the page's [IChaynsWebView]: the page's card callbacks sit in NFC_RFID
 * and NFC_PERSONID, which the web view fires for each card the activity reads; reading is switched on (OnNFCEvent)
 * while the page waits for cards.
 */
class ChaynsNFCFactory(internal val webView: IChaynsWebView) : NFCFactory {

    override fun getRFID(callback: Callback<String>) {
        webView.setCallback(ChaynsWebViewCallback.NFC_RFID, IValueCallback<String> { callback.callback(it) })
        // Reading is switched on at every get call, even when the other slot is already waiting.
        EventBus.getInstance().post(OnNFCEvent(true))
    }

    override fun getPersonId(callback: Callback<String>) {
        webView.setCallback(ChaynsWebViewCallback.NFC_PERSONID, IValueCallback<String> { callback.callback(it) })
        EventBus.getInstance().post(OnNFCEvent(true))
    }

    override fun stopNFC() {
        // Both slots are cleared whichever get call set them, so one stop ends RFID and person-id
        // reading together.
        webView.removeCallback(ChaynsWebViewCallback.NFC_RFID)
        webView.removeCallback(ChaynsWebViewCallback.NFC_PERSONID)
        EventBus.getInstance().post(OnNFCEvent(false))
    }
}
