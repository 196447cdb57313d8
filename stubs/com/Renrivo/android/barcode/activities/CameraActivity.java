// Stand-in for the maker's barcode library (com.Renrivo.android.barcode, not available): the request code and result key of its camera scan screen, which the app's scanners reuse.
package com.Renrivo.android.barcode.activities;

public final class CameraActivity {
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";

    private CameraActivity() {
    }
}
