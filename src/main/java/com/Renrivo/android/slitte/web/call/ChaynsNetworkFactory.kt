/*
 * Registers a page's network listener on the web view under NETWORK_LISTENER. The page is answered
 * only when the web view fires that slot, not when this call returns, and possibly many times.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.NetworkFactory
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's network calls, built around the page's [IChaynsWebView]: the page's network listener sits in
 * NETWORK_LISTENER, which the web view fires at every network change.
 */
class ChaynsNetworkFactory(internal val webView: IChaynsWebView) : NetworkFactory {

    override fun registerNetworkListener(callback: Callback<Any>) {
        webView.setCallback(ChaynsWebViewCallback.NETWORK_LISTENER, IValueCallback<Any> { callback.callback(it) })
    }
}
