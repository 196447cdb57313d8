package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's audio calls (sounds, radio stream), built around the page's [IChaynsWebView] and handed to the calls
 * router with the other factories. The router has no action of its kind.
 */
class ChaynsAudioFactory(internal val webView: IChaynsWebView)
