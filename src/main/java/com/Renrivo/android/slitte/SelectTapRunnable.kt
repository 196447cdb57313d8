/*
 * Selects the second bottom tab with its stored URL parameter, then schedules the activity to
 * finish 50 seconds later.
 */
package com.Renrivo.android.slitte

internal class SelectTapRunnable(private val outer: TakeScreenshotsRunnable) : Runnable {
    override fun run() {
        // A null tab list or a null entry at index 1 skips the selection, but the finish is still
        // scheduled.
        outer.activity.bottomTabs?.get(1)?.let {
            val tapUrlParam = SlitteApp.getTappURLParam(it.tappID)
            outer.activity.selectTappJavascript(it.tappID, tapUrlParam)
        }
        // Without the shared UI handler, the activity is never finished here.
        if (null != SlitteActivity.UIHandler) {
            SlitteActivity.UIHandler!!.postDelayed({
                    outer.activity.finish()
                }, 50_000)
        }
    }
}
