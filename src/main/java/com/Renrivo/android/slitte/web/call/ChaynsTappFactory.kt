package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's tapp calls (select and open tapps), built around the page's [IChaynsWebView] and handed to the calls
 * router with the other factories. The router has no action of its kind.
 */
class ChaynsTappFactory(internal val webView: IChaynsWebView)
