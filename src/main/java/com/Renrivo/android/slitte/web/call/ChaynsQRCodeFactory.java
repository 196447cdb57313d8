/*
 * Bridges QR and barcode requests from a web view to native screens. It shows a code in
 * BarcodeActivity, renders data as a base64 QR image, and starts or stops scanning through the
 * SlitteActivity sliding scanner or a finish broadcast. It also opens the pay-by-app card with the
 * stored pseudo QR image and drives one shared transparency scanner dialog. Advanced scan results
 * come back through the callback stored on the web view under QR_CODE_ADVANCED.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.PayByAppCardActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class  ChaynsQRCodeFactory implements QRCodeFactory {
    /**
     * Action of the broadcast sent to end the camera activity when a scan is stopped and the
     * sliding scanner is disabled.
     */
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";

    private IChaynsWebView webView;
    /**
     * Fetched once from getInstance in the constructor and used by every transparency scan call on
     * this factory.
     */
    private final TransparencyBarcodeScannerDialog transparencyBarcodeScannerDialog;

    public ChaynsQRCodeFactory(IChaynsWebView webView)
    {
        this.webView = webView;
        this.transparencyBarcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance();
    }

    @Override
    public void showQRCode(String qrCode) {
        // The intent is built on the application context but started from the web view's activity.
        Intent barcodeIntent = new Intent(SlitteApp.Companion.getAppContext(), BarcodeActivity.class);
        barcodeIntent.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, qrCode);
        webView.getActivity().startActivity(barcodeIntent);
    }

    @Override
    public void generateQRCode(String data, Callback<String> getQRCodeCallback) {
        // The base64 image is handed to the callback synchronously, before this method returns.
        getQRCodeCallback.callback(BarcodeUtils.createQRCodeBase64(data, 512, 512));
    }



    @Override
    public void scanQRCode(QRScanCall.CameraType cameraType,
                           final Callback<QRScanCall.QRScanCallResponse> callback,
                           int codeCount,
                           boolean stop,
                           boolean disableWeb,
                           boolean optionAccessDeniedMessage,
                           String sfx, String customAccessDeniedMessage,
                           boolean input, boolean id,
                           boolean geoLocation,
                           String appID,
                           QRScanCall.CodeType codeType,
                           int[] customBarcode) {

        // Stopping depends on the scanner mode: without the sliding scanner a finish broadcast is
        // sent; with it, the scanner is closed only if the host is SlitteActivity.
        if(stop){
            if(!SlitteApp.Companion.isEnableSlidingQrScanner()) {
                webView.getActivity().sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
            }else if(webView.getActivity() instanceof SlitteActivity){
                ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
            }
        }else{
            // Sliding mode registers the result callback and opens the scanner immediately.
            if(SlitteApp.Companion.isEnableSlidingQrScanner()) {
                webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED,  (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

                Bundle bundle = new Bundle();

                // camera type ordinal 2 requests the front camera
                if(cameraType.ordinal() == 2) {
                    bundle.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
                }
                // Geolocation is added to the options only when requested, so the key is absent
                // otherwise.
                if(geoLocation) {
                    bundle.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
                }

                // The options bundle is registered before openSlidingQRScanner is called with the
                // code type and custom barcode.
                if(webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(bundle);
                    ((SlitteActivity) webView.getActivity()).openSlidingQRScanner(codeType, customBarcode);
                }
            }else {
                // Outside sliding mode, the scanner is shown first. Callback registration, option
                // building and opening then run 200 ms later on a Handler bound to the calling
                // thread's looper.
                if(webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).showSlidingQRScanner();
                }
                new Handler().postDelayed(() -> {
                    webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

                    Bundle bundle = new Bundle();

                    // camera type ordinal 2 requests the front camera
                    if (cameraType.ordinal() == 2) {
                        bundle.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
                    }
                    if (geoLocation) {
                        bundle.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
                    }

                    if (webView.getActivity() instanceof SlitteActivity) {
                        ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(bundle);
                        ((SlitteActivity) webView.getActivity()).openSlidingQRScanner(codeType, customBarcode);
                    }
                },200);
            }
        }
    }

    @Override
    public void showOPMQRCode() {

        // Returns silently, with nothing shown, when no user is logged in or no activity is
        // attached.
        if(!LoginManager.Companion.getInstance().isLoggedIn()) {
            return;
        }

        if(webView.getActivity() == null) {
            return;
        }

        Intent payByAppIntent = new Intent(webView.getActivity(), PayByAppCardActivity.class);
        payByAppIntent.setAction("INTENT_PBA_CREATE");
        // The card shows the user's pseudo QR code (QRCodeUpdateService keeps it after login) and name.
        String pseudoQrPath = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png");
        // If the pseudo QR file is missing or cannot be read, the card opens without QR bytes; the
        // username is added either way.
        if (FileManager.existsFile(pseudoQrPath)) {
            try {
                payByAppIntent.putExtra(PayByAppCardActivity.INTENT_QR_CODE_DATA, Files.readAllBytes(new File(pseudoQrPath).toPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        payByAppIntent.putExtra(PayByAppCardActivity.INTENT_USERNAME_DATA, LoginManager.Companion.getInstance().getName());
        webView.getActivity().startActivity(payByAppIntent);
    }

    @Override
    public void hiddenQRScan(boolean stop, QRScanCall.CameraType cameraType, Callback<String> callback) {

    }

    @Override
    public void openSlidingQRScanner(boolean stop) {

        // Only SlitteActivity hosts a sliding scanner; any other host is ignored.
        if (!(webView.getActivity() instanceof SlitteActivity)) {
            return;
        }

        if (stop) {

            ( (SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
        } else {
            ( (SlitteActivity) webView.getActivity()).openSlidingQRScanner();
        }
    }


    @Override
    public void transparencyBarcodeScan(QRScanCall.CameraType cameraType, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback, boolean stop, boolean disableWeb, QRScanCall.CodeType codeType, int[] customBarcode) {

        // With a null callback nothing happens, including a stop request.
        if (callback == null) {
            return;
        }

        if (webView.getActivity() instanceof SlitteActivity) {
            SlitteActivity activity = (SlitteActivity) webView.getActivity();

            // Camera preview changes are posted to the activity's UI thread.
            activity.runOnUiThread(() -> {

                // Stopping halts the preview and then calls stashCameraPreview with false.
                if (stop) {
                    transparencyBarcodeScannerDialog.stopCameraPreview();
                    transparencyBarcodeScannerDialog.stashCameraPreview(false);
                } else {
                    try {
                        // Any running preview is stopped before a new one starts, so repeated
                        // calls replace the session. FRONT maps to a true front-camera flag, and
                        // start failures are printed without calling the callback.
                        transparencyBarcodeScannerDialog.stopCameraPreview();
                        transparencyBarcodeScannerDialog.startCameraPreview(activity, callback, codeType, customBarcode, disableWeb, cameraType == QRScanCall.CameraType.FRONT, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback) {}

    @Override
    public void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String data) {}

    @Override
    public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean sensorRotation, boolean geolocation) {}

}
