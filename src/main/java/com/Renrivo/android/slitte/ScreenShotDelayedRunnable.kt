/*
 * Calls takeScreenshots on the SlitteActivity held by the ScreenShotLoginRunnable it was created
 * with.
 */
package com.Renrivo.android.slitte

/**
 * Runs once the screenshot login had its time: the screenshots are taken now, logged in.
 */
internal class ScreenShotDelayedRunnable(private val outer: ScreenShotLoginRunnable) : Runnable {
    override fun run() {
        outer.slitteActivity.takeScreenshots()
    }
}
