package com.Renrivo.android.slitte.qrscanner

/**
 * The keys of a QR scanner result intent.
 */
object QRScannerActivity {

    /**
     * The extra with the location the code was scanned at (a RequestGeoLocationCall.GeoLocation);
     * QRScannerSlidingDialog.setScanResult puts it under this key.
     */
    const val INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE"
}
