/*
 * Passes the stored Intent, null included, to the shared chaynsCodesWebView when one exists.
 */
package com.Renrivo.android.slitte

import android.content.Intent

internal class QRScannerResultRetryRunnable(private val data: Intent?) : Runnable {
    override fun run() {
        SlitteActivity.chaynsCodesWebView?.handleQRCodeResult(data)
    }
}
