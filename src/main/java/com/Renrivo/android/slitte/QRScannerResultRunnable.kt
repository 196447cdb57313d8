/*
 * Hands the scanner result Intent, possibly null, to the shared chaynsCodesWebView if it is set.
 */
package com.Renrivo.android.slitte

import android.content.Intent

internal class QRScannerResultRunnable(private val data: Intent?) : Runnable {
    override fun run() {
        SlitteActivity.chaynsCodesWebView?.handleQRCodeResult(data)
    }
}
