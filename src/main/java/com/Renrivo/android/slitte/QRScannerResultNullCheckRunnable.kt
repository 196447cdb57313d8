/*
 * When run, passes the scanner result Intent to the shared chaynsCodesWebView, skipping a null
 * Intent.
 */
package com.Renrivo.android.slitte

import android.content.Intent

internal class QRScannerResultNullCheckRunnable(private val data: Intent?) : Runnable {
    override fun run() {
        if (data != null) {
            SlitteActivity.chaynsCodesWebView?.handleQRCodeResult(data)
        }
    }
}
