/*
 * Asks the current SlitteActivity to force a reload of the tapp whose id was given at
 * construction; with no activity instance, running it does nothing.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.SlitteActivity

/**
 * Run when a tapp page finished loading but its chayns framework did not start (the load
 * check found no chayns device model): loads the tapp again.
 */
internal class OnLoadedRunnable(private val tabId: Int) : Runnable {
    override fun run() {
        SlitteActivity.getInstance()?.forceReloadTapp(tabId)
    }
}
