package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's UI calls (pull-to-refresh, header, colours ...), built around the page's
 * [IChaynsWebView]; [webviewType] tells whether the page is a tapp or the site page. The calls
 * router has no action of its kind.
 */
class ChaynsUIFactory(internal val webView: IChaynsWebView, internal val webviewType: WebviewType) {

    /** The kind of web view a page runs in. */
    enum class WebviewType {
        MAIN_WEBVIEW,
        CHAYNSLOCATION_WEBVIEW
    }
}
