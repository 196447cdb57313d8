/*
 * Passes a page's FTL game on/off switch straight to the web view's enabledFTLGame; no state is
 * kept here.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.factories.FTLFactory
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's FTL game calls, built around the page's [IChaynsWebView]: a running game keeps the screen on
 * (until the game ends or the page is left, see ChaynsWebView.reset).
 */
class ChaynsFTLFactory(internal val webView: IChaynsWebView) : FTLFactory {

    override fun enableFTLGame(enabled: Boolean) {
        webView.enabledFTLGame(enabled)
    }
}
