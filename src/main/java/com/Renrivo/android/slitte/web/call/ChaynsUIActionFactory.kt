package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's UI action calls (open URLs, close views ...), built around the page's
 * [IChaynsWebView]. The calls router has no action of its kind.
 */
class ChaynsUIActionFactory(internal val webView: IChaynsWebView) {

    companion object {
        val TAG: String = ChaynsUIActionFactory::class.java.name

        /** Request code of an internal URL view; its result (BUNDLE_RESULT_OBJECT) goes to the page's CLOSE_INTERNAL callback. */
        const val INTERNAL_URL_CLOSE_RESULT = 1004
    }
}
