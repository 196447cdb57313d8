/*
 * Exists as a single, eagerly created instance because WebButtonDataHolder is an inner class and
 * needs an enclosing instance: getInstance().WebButtonDataHolder() in Kotlin.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.web.ChaynsWebView

/**
 * Makes the holders of a page's caption button (its text and the page's JavaScript method),
 * which the web view hands on with OnSaveWebButtonMethodEvent.
 */
class ActionBarWebButtonManager private constructor() {

    /** A page's caption button; webView is the (frame) web view whose method the button calls. */
    inner class WebButtonDataHolder {
        /**
         * All three start null and are filled by whoever creates the holder.
         */
        var strButtonText: String? = null
        var strMethodeName: String? = null
        var webView: ChaynsWebView? = null
    }

    companion object {
        private val INSTANCE = ActionBarWebButtonManager()

        @JvmStatic
        fun getInstance(): ActionBarWebButtonManager = INSTANCE
    }
}
