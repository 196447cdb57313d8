/*
 * Reloads the activity's shared code web view, if one is set.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.web.ChaynsCodesWebView

internal object ReloadWebViewRunnable : Runnable {
    override fun run() {
        SlitteActivity.chaynsCodesWebView?.reload()
    }
}
