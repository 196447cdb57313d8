// Stand-in for the maker's chayns SDK (not available): the transparent (see-through) barcode scan call: the scan result sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Scans codes with a camera preview behind the transparent page. */
public class TransparencyBarcodeScanCall {

    /** A scanned code. */
    public static class TransparencyBarcodeScanResponse {
        private final String qrCode;

        public TransparencyBarcodeScanResponse(String qrCode) {
            this.qrCode = qrCode;
        }

        public String getQrCode() {
            return qrCode;
        }
    }
}
