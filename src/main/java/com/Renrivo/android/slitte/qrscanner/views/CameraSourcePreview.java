/*
 * Hosts a SurfaceView for a CameraSource and starts the camera once both a start request and a
 * live surface exist, whichever comes last. After the camera runs, it reports the preview ratio
 * and requests a layout, so onLayout can size the surface to the frames' aspect ratio. Destroying
 * the surface stops the camera.
 */
package com.Renrivo.android.slitte.qrscanner.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.renrivo.utilities.logger.Log;

/**
 * Shows the preview of a {@link CameraSource}. Once the camera runs, it reports the preview's
 * aspect ratio (long side / short side), so the host can size the view to the frames.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = CameraSourcePreview.class.getSimpleName();

    /** Gets the aspect ratio of the running preview. */
    public interface OnPreviewRatioCallback {
        void onPreviewRatio(Float ratio);
    }

    private final SurfaceView surfaceView;
    private final int requestedWidth;
    private final int requestedHeight;
    /**
     * Set by start() and cleared only after the camera has started, so a failed start is retried
     * when the surface is created again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private boolean hidden;
    private CameraSource cameraSource;
    private OnPreviewRatioCallback ratioCallback;

    public CameraSourcePreview(Context context, int width, int height) {
        super(context);
        requestedWidth = width;
        requestedHeight = height;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts [cameraSource] on this preview as soon as its surface exists. A [hidden] preview
     * reads codes without being drawn.
     */
    public void start(CameraSource cameraSource, OnPreviewRatioCallback ratioCallback, boolean hidden) {
        if (cameraSource == null) {
            stop();
            return;
        }
        this.cameraSource = cameraSource;
        this.ratioCallback = ratioCallback;
        this.hidden = hidden;
        startRequested = true;
        // A hidden preview is drawn with alpha 0 but keeps its surface, so frames still reach the
        // scanner.
        surfaceView.setAlpha(hidden ? 0f : 1f);
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        startRequested = false;
    }

    private void startIfReady() {
        if (!startRequested || !surfaceAvailable || cameraSource == null) {
            return;
        }
        try {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only on success; an exception leaves the request pending.
            startRequested = false;
            int previewWidth = cameraSource.getPreviewWidth();
            int previewHeight = cameraSource.getPreviewHeight();
            if (ratioCallback != null && previewWidth > 0 && previewHeight > 0) {
                // Long side over short side, e.g. 1280x720 gives 1280/720=1.78 whatever the
                // frames' orientation.
                float ratio = Math.max(previewWidth, previewHeight) / (float) Math.min(previewWidth, previewHeight);
                ratioCallback.onPreviewRatio(ratio);
            }
            // Layout runs again now that the preview size is known.
            requestLayout();
        } catch (Exception e) {
            Log.e(TAG, e, "Could not start camera source");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive requested size is the wish, capped by the parent's spec through resolveSize;
        // zero or less takes the spec's size.
        int width = resolveSize(requestedWidth > 0 ? requestedWidth : MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
        int height = resolveSize(requestedHeight > 0 ? requestedHeight : MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec);
        setMeasuredDimension(width, height);
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (cameraSource != null && cameraSource.getPreviewWidth() > 0 && cameraSource.getPreviewHeight() > 0) {
            // The frames are landscape; in portrait the preview stands upright.
            boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int frameWidth = portrait ? cameraSource.getPreviewHeight() : cameraSource.getPreviewWidth();
            int frameHeight = portrait ? cameraSource.getPreviewWidth() : cameraSource.getPreviewHeight();
            // Scales the frame to the view's width first; if that covers the height it is kept,
            // otherwise the frame is scaled to the height. In a portrait 1080x1920 view, 1280x720
            // frames become 720x1280, so scaledHeight is 1080*1280/720=1920 and the surface is
            // 1080x1920. In a 1080x2200 view it becomes 2200*720/1280=1237 wide and extends past
            // the right edge.
            int scaledHeight = (int) (width * (frameHeight / (float) frameWidth));
            if (scaledHeight >= height) {
                surfaceView.layout(0, 0, width, scaledHeight);
                return;
            }
            int scaledWidth = (int) (height * (frameWidth / (float) frameHeight));
            surfaceView.layout(0, 0, scaledWidth, height);
            return;
        }
        // Before a camera runs, the surface simply fills the view.
        surfaceView.layout(0, 0, width, height);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
            // A successful start has already cleared startRequested, so a new surface restarts the
            // camera only after another start() call.
            if (cameraSource != null) {
                cameraSource.stop();
            }
        }
    }
}
