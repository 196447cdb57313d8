// Stand-in for the maker's chayns SDK (not available): the QR scan call: camera and code types, and the scan result sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Scans a QR code or barcode with the camera. */
public class QRScanCall {

    /** Which camera to use; sent by the page as its ordinal. */
    public enum CameraType {
        AUTO, BACK, FRONT
    }

    /** Which kind of code to scan; sent by the page as its ordinal. */
    public enum CodeType {
        QR, BARCODE
    }

    /** The scanned text (null when nothing was scanned), where it was scanned, and an error code. */
    public static class QRScanCallResponse {
        private final String qrCode;
        private final RequestGeoLocationCall.GeoLocation geoLocation;
        private final int errorCode;

        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int errorCode) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.errorCode = errorCode;
        }

        public String getQrCode() {
            return qrCode;
        }

        public RequestGeoLocationCall.GeoLocation getGeoLocation() {
            return geoLocation;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
