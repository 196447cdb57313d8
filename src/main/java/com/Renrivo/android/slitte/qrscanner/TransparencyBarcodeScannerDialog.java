package com.Renrivo.android.slitte.qrscanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.google.mlkit.vision.barcode.Barcode;
import com.renrivo.utilities.logger.Log;

/**
 * The camera preview behind a transparent page: the page asks for it, the preview fills the
 * activity's window below the page, and every code read goes to the page's callback. The preview
 * can be stashed while the app is in the background and restarted afterwards.
 */
public class TransparencyBarcodeScannerDialog {
    private static final String TAG = TransparencyBarcodeScannerDialog.class.getSimpleName();
    /** The same code is reported again only after this time. */
    private static final long SAME_CODE_INTERVAL = 2000;

    private static TransparencyBarcodeScannerDialog instance;

    private Activity activity;
    private Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback;
    private QRScanCall.CodeType codeType;
    private int[] codeFormats;
    private boolean disableWeb;
    private boolean frontCamera;

    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private FrameLayout container;
    private boolean cameraStarted;
    private boolean stashed;
    private String lastCode;
    private long lastCodeTime;

    public static synchronized TransparencyBarcodeScannerDialog getInstance() {
        if (instance == null) {
            instance = new TransparencyBarcodeScannerDialog();
        }
        return instance;
    }

    private TransparencyBarcodeScannerDialog() {
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    /**
     * Starts the preview in [activity] behind its content. With [disableWeb] the page takes no
     * touches while the preview runs. [restart] marks a restart of the same preview (the last
     * code is then not reported again).
     */
    public void startCameraPreview(Activity activity,
                                   Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback,
                                   QRScanCall.CodeType codeType, int[] codeFormats, boolean disableWeb,
                                   boolean frontCamera, boolean restart) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (cameraStarted) {
            stopCameraPreview();
        }
        this.activity = activity;
        this.callback = callback;
        this.codeType = codeType;
        this.codeFormats = codeFormats;
        this.disableWeb = disableWeb;
        this.frontCamera = frontCamera;
        if (!restart) {
            lastCode = null;
        }

        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        int width = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;

        cameraSource = new CameraSource.Builder(activity)
                .setFacing(frontCamera ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setRequestedFps(30f)
                .setCodeType(codeType, codeFormats)
                .build();
        cameraSource.setBarcodeScannerCallback(this::onBarcode);

        container = new FrameLayout(activity);
        preview = new CameraSourcePreview(activity, width, height);
        container.addView(preview, new FrameLayout.LayoutParams(width, height));
        root.addView(container, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (disableWeb) {
            // a transparent layer on top takes every touch away from the page
            View touchBlocker = new View(activity);
            touchBlocker.setClickable(true);
            touchBlocker.setTag(TAG);
            root.addView(touchBlocker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        preview.start(cameraSource, null, false);
        cameraStarted = true;
    }

    /** Stops the preview and takes it out of the window. */
    public void stopCameraPreview() {
        if (preview != null) {
            preview.stop();
        }
        if (cameraSource != null) {
            cameraSource.stop();
        }
        if (activity != null) {
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root != null) {
                if (container != null) {
                    root.removeView(container);
                }
                View touchBlocker = root.findViewWithTag(TAG);
                if (touchBlocker != null) {
                    root.removeView(touchBlocker);
                }
            }
        }
        container = null;
        preview = null;
        cameraSource = null;
        cameraStarted = false;
    }

    /**
     * With [stash] the preview's settings are kept, so {@link #restartStashedPreview()} can start
     * it again (after a pause); without, they are dropped.
     */
    public void stashCameraPreview(boolean stash) {
        stashed = stash && activity != null;
        if (!stash) {
            callback = null;
        }
    }

    /** Starts a stashed preview again. */
    public void restartStashedPreview() {
        if (!stashed || cameraStarted || activity == null) {
            return;
        }
        stashed = false;
        startCameraPreview(activity, callback, codeType, codeFormats, disableWeb, frontCamera, true);
    }

    /**
     * Starts a running preview again when it lost its place (the window was rebuilt) or when
     * [force] is set, so it fits the window again.
     */
    public void restartCameraPreviewIfNecessary(boolean force) {
        if (!cameraStarted || activity == null) {
            return;
        }
        if (force || container == null || !container.isAttachedToWindow()) {
            startCameraPreview(activity, callback, codeType, codeFormats, disableWeb, frontCamera, true);
        }
    }

    private void onBarcode(Barcode barcode) {
        String code = barcode.getRawValue();
        if (code == null || callback == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (code.equals(lastCode) && now - lastCodeTime < SAME_CODE_INTERVAL) {
            return;
        }
        lastCode = code;
        lastCodeTime = now;
        Log.d(TAG, "code read");
        callback.callback(new TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse(code));
    }
}
