package com.Renrivo.android.slitte

/**
 * Selects the second bottom tab after a delay of five seconds.
 */
class TakeScreenshotsRunnable(val activity: SlitteActivity) : Runnable {
    override fun run() {
        if (null != SlitteActivity.UIHandler) {
            // Without a UI handler no tab is selected; the delay is five seconds in milliseconds.
            SlitteActivity.UIHandler!!.postDelayed(SelectTapRunnable(this), 5_000)
        }
    }
}
