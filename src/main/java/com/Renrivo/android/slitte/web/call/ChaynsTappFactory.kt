/*
 * Hands the page's tapp callbacks to its web view. Each setter wraps the chayns Callback in an
 * IValueCallback and registers it under one ChaynsWebViewCallback key. Whatever value the web view
 * later passes for that key goes unchanged to the page's callback. The factory keeps no state of
 * its own; the wrappers live in the web view.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.TappFactory
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's tapp calls, built around the page's [IChaynsWebView]: the page takes over the refresh
 * (REFRESH_REQUESTED), the back button (BACK_BUTTON) and the admin switch (ADMIN_SWITCH), which ChaynsWebView
 * answers instead of reloading or going back.
 */
class ChaynsTappFactory(internal val webView: IChaynsWebView) : TappFactory {

    override fun setRefreshCallback(callback: Callback<Any?>) {
        webView.setCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, IValueCallback<Any?> { callback.callback(it) })
    }

    override fun setBackButtonCallback(callback: Callback<Any?>) {
        webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON, IValueCallback<Any?> { callback.callback(it) })
    }

    override fun setAdminSwitchCallback(callback: Callback<Int>) {
        webView.setCallback(ChaynsWebViewCallback.ADMIN_SWITCH, IValueCallback<Int> { callback.callback(it) })
    }
}
