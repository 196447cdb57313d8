package com.Renrivo.android.slitte.qrscanner;

import com.Renrivo.android.barcode.activities.CameraActivity;

/**
 * The QR scanner's result: it reaches the activity under the same code as a result of the
 * camera scanner activity, so one result path handles both.
 */
public final class QRScannerDialog {

    /** The code a scanner result is set with. */
    public static final int REQUEST_IMAGE_CAPTURE = CameraActivity.REQUEST_IMAGE_CAPTURE;

    private QRScannerDialog() {
    }
}
