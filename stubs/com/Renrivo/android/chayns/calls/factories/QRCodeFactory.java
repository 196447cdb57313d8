// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's QR/barcode calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** Shows, generates and scans QR codes and barcodes for the page. */
public interface QRCodeFactory {
    void showQRCode(String qrCode);

    void generateQRCode(String data, Callback<String> callback);

    void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int codeCount,
                    boolean stop, boolean disableWeb, boolean optionAccessDeniedMessage, String sfx,
                    String customAccessDeniedMessage, boolean input, boolean id, boolean geoLocation, String appID,
                    QRScanCall.CodeType codeType, int[] customBarcode);

    void showOPMQRCode();

    void hiddenQRScan(boolean stop, QRScanCall.CameraType cameraType, Callback<String> callback);

    void openSlidingQRScanner(boolean stop);

    void transparencyBarcodeScan(QRScanCall.CameraType cameraType, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback,
                                 boolean stop, boolean disableWeb, QRScanCall.CodeType codeType, int[] customBarcode);

    void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback);

    void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String data);

    void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback,
                           boolean sensorRotation, boolean geolocation);
}
