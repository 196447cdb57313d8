package com.Renrivo.android.slitte.events

import android.webkit.WebView

/**
 * Tells a web view that the page [url] is cached and can be loaded into [webView].
 */
class OnLoadFromCacheCompleteEvent(val url: String?, val webView: WebView?)
