/*
 * Calls forceReRenderWebview on the current SlitteActivity when one exists at run time; otherwise
 * running it does nothing.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.SlitteActivity

/**
 * Run shortly after the info center tapp's page reports its DOM ready: forces a new layout pass
 * of the shown tapp web view, so the page is drawn at its final size.
 */
internal class SetDomReadyRunnable : Runnable {
    override fun run() {
        SlitteActivity.getInstance()?.forceReRenderWebview()
    }
}
