/*
 * Serves a page's UI calls. Pull-to-refresh and the bottom tapps go to the hosting SlitteActivity,
 * and do nothing under any other host; the colour mode listener is registered with the web view.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.UIFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's UI calls (pull-to-refresh, colour mode changes, bottom tapps), built around the page's
 * [IChaynsWebView]; [webviewType] tells whether the page is a tapp or the site page.
 */
class ChaynsUIFactory(internal val webView: IChaynsWebView, internal val webviewType: WebviewType) : UIFactory {

    /** The kind of web view a page runs in. */
    enum class WebviewType {
        MAIN_WEBVIEW,
        CHAYNSLOCATION_WEBVIEW
    }

    /**
     * The activity learns which page asked from its webview type and its tab's tapp id; a page
     * without a tab sends -1.
     */
    override fun pullToRefresh(enabled: Boolean) {
        (webView.activity as? SlitteActivity)?.pullToRefresh(enabled, webviewType, webView.tab?.tappID ?: -1)
    }

    override fun registerDesignSettingsChange(callback: Callback<DesignSettingsChanged.DesignSettingsResponse>) {
        // The page's listener is wrapped and stored in the web view under DESIGN_SETTING_CHANGE,
        // so a response the web view later passes for that key goes unchanged to the page.
        webView.setCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE,
                IValueCallback<DesignSettingsChanged.DesignSettingsResponse> { callback.callback(it) })
    }

    /**
     * The tapps, the selected tapp and the icon style are passed on as the call holds them.
     */
    override fun setBottomTapps(call: SetBottomTappsCall) {
        (webView.activity as? SlitteActivity)?.setBottomNavigationItems(call.tapps, call.selectedTapp, call.iconStyle)
    }
}
