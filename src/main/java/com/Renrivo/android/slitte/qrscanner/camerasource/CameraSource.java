/*
 * Opens an android.hardware.Camera, shows its preview on a SurfaceHolder or SurfaceTexture, and
 * runs each preview frame through an ML Kit BarcodeScanner. Each code it reads is posted to the
 * barcode callback on the main thread. The Builder sets facing, focus mode, frame rate and code
 * formats, and build() creates the first scanner. start() opens and configures the camera in
 * createCamera(), then startFrameProcessing() queues two NV21 buffers and the preview callback;
 * processFrame() scans one frame at a time and frameDone() gives its buffer back. start, stop and
 * frameDone lock on the instance around the camera field, and setCodeType() can swap the scanner
 * while frames are being scanned.
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.util.List;

/**
 * Runs the camera for the QR scanners: shows its preview on a surface and hands every preview
 * frame to the barcode scanner; each code it reads goes to the barcode callback. Also flash and
 * zoom.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = CameraSource.class.getSimpleName();

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /** Told when the camera's auto focus starts or stops moving. */
    public interface AutoFocusMoveCallback {
        void onAutoFocusMoving(boolean start);
    }

    private final Context context;
    private int facing = CAMERA_FACING_BACK;
    private String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    private float requestedFps = 30f;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Rotation in degrees, handed to ML Kit with every frame so codes in rotated frames are read
     * upright; set by computeRotation() when the camera opens.
     */
    private int rotationDegrees;
    private BarcodeScanner scanner;
    private Callback<Barcode> barcodeScannerCallback;
    private AutoFocusMoveCallback autoFocusMoveCallback;
    /**
     * True while a frame is in the scanner; frames that arrive meanwhile go straight back to the
     * camera unscanned, so scans do not pile up.
     */
    private boolean processing;
    /**
     * Every barcode callback is posted through this handler, so it runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CameraSource(Context context) {
        this.context = context;
    }

    //region Builder
    public static class Builder {
        /**
         * The instance being configured; the setters write into it directly and build() returns
         * this same object.
         */
        private final CameraSource cameraSource;
        private QRScanCall.CodeType codeType;
        private int[] codeFormats;

        public Builder(Context context) {
            cameraSource = new CameraSource(context);
        }

        /** 0 back camera, 1 front camera. */
        public Builder setFacing(int facing) {
            // Any value other than CAMERA_FACING_FRONT selects the back camera.
            cameraSource.facing = facing == CAMERA_FACING_FRONT ? CAMERA_FACING_FRONT : CAMERA_FACING_BACK;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Only stored here; the scanner is created from these values in build().
         */
        public Builder setCodeType(QRScanCall.CodeType codeType, int[] codeFormats) {
            this.codeType = codeType;
            this.codeFormats = codeFormats;
            return this;
        }

        public CameraSource build() {
            // restart is false because a freshly built source has no open camera yet.
            cameraSource.setCodeType(codeType, codeFormats, false);
            return cameraSource;
        }
    }
    //endregion

    //region Settings
    public void setBarcodeScannerCallback(Callback<Barcode> callback) {
        barcodeScannerCallback = callback;
    }

    public void setAutoFocusMoveCallback(AutoFocusMoveCallback callback) {
        autoFocusMoveCallback = callback;
        // Applies the callback at once if a camera is open; otherwise createCamera() applies it
        // when the camera opens.
        applyAutoFocusMoveCallback();
    }

    /**
     * Sets which codes are read: the given ML Kit barcode formats, or by [codeType] QR codes only
     * or every format. With [restart] a running camera starts reading with the new scanner at
     * once.
     */
    public void setCodeType(QRScanCall.CodeType codeType, int[] codeFormats, boolean restart) {
        BarcodeScannerOptions options;
        // An explicit format list wins over codeType. setBarcodeFormats takes the first format and
        // the rest separately, so the array is split: [FORMAT_QR_CODE, FORMAT_EAN_13] becomes
        // QR_CODE plus [EAN_13], and a one-element array gives an empty rest.
        if (codeFormats != null && codeFormats.length > 0) {
            int[] more = new int[codeFormats.length - 1];
            System.arraycopy(codeFormats, 1, more, 0, more.length);
            options = new BarcodeScannerOptions.Builder().setBarcodeFormats(codeFormats[0], more).build();
        } else if (codeType == null || codeType == QRScanCall.CodeType.QR) {
            options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
        } else {
            options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build();
        }
        // The new scanner is installed before the old one is closed, so processFrame(), which
        // reads the field once per frame, uses the new one for the next frame.
        BarcodeScanner old = scanner;
        scanner = BarcodeScanning.getClient(options);
        if (old != null) {
            old.close();
        }
        // Clearing the flag lets the next frame go to the new scanner even if a scan on the old
        // one has not finished.
        processing = false;
        if (restart && camera != null) {
            // Clears the preview callback, then startFrameProcessing() queues two fresh buffers
            // and registers the callback again.
            camera.setPreviewCallbackWithBuffer(null);
            startFrameProcessing();
        }
    }
    //endregion

    //region Start / stop
    /** Opens the camera and shows its preview on [holder]. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (this) {
            // A second start while a camera is open changes nothing; the new holder is ignored
            // until stop() has run.
            if (camera != null) {
                return this;
            }
            // createCamera() also sets the preview size, which startFrameProcessing() needs for
            // its buffer size.
            camera = createCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            startFrameProcessing();
        }
        return this;
    }

    /** Opens the camera and shows its preview on [texture]. */
    public CameraSource start(SurfaceTexture texture) throws IOException {
        synchronized (this) {
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            camera.setPreviewTexture(texture);
            camera.startPreview();
            startFrameProcessing();
        }
        return this;
    }

    public void stop() {
        synchronized (this) {
            if (camera != null) {
                // Failures while detaching are only logged, so release() below is reached either
                // way.
                try {
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.stopPreview();
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.w(TAG, e, "stop camera");
                }
                camera.release();
                camera = null;
            }
            processing = false;
        }
    }

    /** Width of the camera's preview frames (the long side). */
    public int getPreviewWidth() {
        return previewWidth;
    }

    /** Height of the camera's preview frames (the short side). */
    public int getPreviewHeight() {
        return previewHeight;
    }

    private Camera createCamera() throws IOException {
        // findCameraId() returns -1 only when the device has no camera at all.
        int cameraId = findCameraId();
        if (cameraId < 0) {
            throw new IOException("No camera found");
        }
        Camera newCamera = Camera.open(cameraId);
        if (newCamera == null) {
            throw new IOException("Camera could not be opened");
        }
        Camera.Parameters parameters = newCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
        } else {
            Camera.Size current = parameters.getPreviewSize();
            // Without a chosen size the camera's current one is kept. 640x480 is used only when
            // the camera reports none, so the frame buffers get a nonzero size.
            previewWidth = current != null ? current.width : 640;
            previewHeight = current != null ? current.height : 480;
        }
        int[] fpsRange = chooseFpsRange(parameters);
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // NV21 matches the IMAGE_FORMAT_NV21 that processFrame() passes to ML Kit and the buffer
        // size computed in startFrameProcessing().
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // An unsupported focus mode is skipped and the camera keeps its default.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        // Runs before setParameters() because computeRotation() also writes the picture rotation
        // into these parameters.
        rotationDegrees = computeRotation(newCamera, cameraId, parameters);
        newCamera.setParameters(parameters);
        // Set here so applyAutoFocusMoveCallback(), which checks the field, reaches the new
        // camera.
        camera = newCamera;
        applyAutoFocusMoveCallback();
        return newCamera;
    }

    private int findCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int wanted = facing == CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        // If no camera has the wanted facing, camera 0 is used, e.g. the only camera on a device
        // that has just a front one.
        return count > 0 ? 0 : -1;
    }

    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // The size closest to 1280x720 reads codes well without slowing the device.
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of both side differences: 1920x1080 scores 640+360=1000,
            // 1280x960 scores 0+240=240 and 640x480 scores 640+240=880, so 1280x960 wins. On a tie
            // the size listed first stays because of the strict less-than.
            int diff = Math.abs(size.width - 1280) + Math.abs(size.height - 720);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] chooseFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        // The camera lists fps ranges in thousandths of a frame per second, so 30 fps becomes
        // 30000.
        int wanted = (int) (requestedFps * 1000f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // Sums how far both ends lie from the wanted rate: with 30000, [30000,30000] scores 0,
            // [15000,30000] 15000 and [7500,30000] 22500, so a fixed 30 fps range is preferred.
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int computeRotation(Camera camera, int cameraId, Camera.Parameters parameters) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        // Front cameras are mirrored, so their display angle is taken back from 360: orientation
        // 270 on an unrotated display gives angle 270 and display 90. A back camera with
        // orientation 90 gives 90 for both at rotation 0, and (90-90+360)%360=0 at ROTATION_90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
        // The returned angle, not the mirrored display angle, becomes rotationDegrees for ML Kit.
        return angle;
    }
    //endregion

    //region Frames
    private void startFrameProcessing() {
        if (camera == null) {
            return;
        }
        // NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*12/8=1382400 bytes, plus one.
        int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // The camera fills only queued buffers and drops frames while none is queued; with two,
        // one can be scanned while the next is captured.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer((data, cam) -> processFrame(data, cam));
    }

    private void processFrame(byte[] data, Camera cam) {
        BarcodeScanner currentScanner = scanner;
        // Frames skipped here go straight back into the camera's queue; otherwise the queue would
        // run empty and no further frames would arrive.
        if (data == null || currentScanner == null || processing) {
            if (cam != null && data != null) {
                cam.addCallbackBuffer(data);
            }
            return;
        }
        processing = true;
        // Uses the preview size and rotation of the camera opened last; the bytes must be NV21 as
        // set in createCamera().
        InputImage image = InputImage.fromByteArray(data, previewWidth, previewHeight, rotationDegrees, InputImage.IMAGE_FORMAT_NV21);
        currentScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    if (barcodes != null && barcodeScannerCallback != null) {
                        for (Barcode barcode : barcodes) {
                            // Barcodes without a raw value are not reported; each one read is
                            // posted to the callback separately.
                            if (barcode != null && barcode.getRawValue() != null) {
                                // The callback in place when the result arrives is captured, so
                                // replacing it later does not redirect posts already queued.
                                final Callback<Barcode> callback = barcodeScannerCallback;
                                mainHandler.post(() -> callback.callback(barcode));
                            }
                        }
                    }
                    // Success and failure both end in frameDone(), so the flag is cleared and the
                    // buffer goes back either way.
                    frameDone(data, cam);
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, e, "barcode detection failed");
                    frameDone(data, cam);
                });
    }

    private void frameDone(byte[] data, Camera cam) {
        processing = false;
        synchronized (this) {
            // The buffer goes back only to the camera that produced it; after stop() or a new
            // start() the old buffer is dropped.
            if (camera != null && camera == cam) {
                camera.addCallbackBuffer(data);
            }
        }
    }
    //endregion

    //region Flash / zoom / focus
    public boolean isFlashSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // Only torch mode counts, so activateFlash() and deactivateFlash() both return false on
        // cameras without it.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean activateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private boolean setFlashMode(String mode) {
        if (camera == null || !isFlashSupported()) {
            return false;
        }
        try {
            // Reads the current parameters and writes them back with one change, keeping the
            // settings made in createCamera().
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, e, "setFlashMode");
            return false;
        }
    }

    /** The current zoom step, null without a camera or zoom. */
    public Integer getZoom() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getZoom() : null;
    }

    /** The highest zoom step, null without a camera or zoom. */
    public Integer getMaxZoom() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : null;
    }

    /** Zooms to [value] percent of the camera's zoom range (0..100). */
    public void seekBarZoom(int value) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // With a maximum zoom step of 30, a value of 50 gives step 15 and 150 is clamped to
            // 100, giving 30. Integer division rounds down, so 33 gives 990/100=9.
            int percent = Math.max(0, Math.min(value, 100));
            parameters.setZoom(parameters.getMaxZoom() * percent / 100);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(TAG, e, "seekBarZoom");
        }
    }

    private void applyAutoFocusMoveCallback() {
        if (camera == null) {
            return;
        }
        try {
            if (autoFocusMoveCallback == null) {
                camera.setAutoFocusMoveCallback(null);
            } else {
                final AutoFocusMoveCallback callback = autoFocusMoveCallback;
                // Captures the callback set at this moment; setting another one runs this method
                // again and replaces it.
                camera.setAutoFocusMoveCallback((start, cam) -> callback.onAutoFocusMoving(start));
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the camera is logged and the callback is simply not
            // installed.
            Log.w(TAG, e, "setAutoFocusMoveCallback");
        }
    }
    //endregion
}
