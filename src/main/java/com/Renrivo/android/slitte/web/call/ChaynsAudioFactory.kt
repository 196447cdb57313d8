/*
 * Registers a page's radio-info listener. getRadioInfo stores a callback under RADIO_INFO_CHANGED
 * on the page's web view, and each value later fired there is forwarded unchanged to the page.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.AudioFactory
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's audio calls (radio stream), built around the page's [IChaynsWebView] and handed to the calls
 * router with the other factories: the page's radio info callback sits in RADIO_INFO_CHANGED, which the activity
 * fires at every status change of the audio stream.
 */
class ChaynsAudioFactory(internal val webView: IChaynsWebView) : AudioFactory {

    override fun getRadioInfo(callback: Callback<GetRadioInfoCall.GetRadioInfoRetValue>) {
        // Nothing is answered right away; the page hears only when the web view fires
        // RADIO_INFO_CHANGED, possibly several times for one call.
        webView.setCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED,
                IValueCallback<GetRadioInfoCall.GetRadioInfoRetValue> { callback.callback(it) })
    }
}
