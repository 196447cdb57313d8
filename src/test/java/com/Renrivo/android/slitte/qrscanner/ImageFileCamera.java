// Stand-in for the phone's rear camera (a device): the camera "sees" an image file; each frame it delivers is that image in NV21.
package com.Renrivo.android.slitte.qrscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/**
 * A Robolectric shadow of android.hardware.Camera (register it with @Config(shadows=...)). It adds
 * one back camera with a 640x480 preview, a torch and a zoom of 10 steps; {@link #show(File)} puts an image before the lens, and
 * {@link #deliverFrame()} hands one preview frame of it to the running camera's preview callback.
 * {@link #surfaceReady(View)} plays the display creating the preview surfaces under a view.
 */
@Implements(Camera.class)
public class ImageFileCamera extends ShadowCamera {
    /**
     * The camera whose preview is running, set by startPreview and cleared by stopPreview; static
     * and volatile because the static helpers read it from the test's thread.
     */
    private static volatile ImageFileCamera previewing;
    private static volatile File image;

    /**
     * Call before each test: adds camera 0 as the back camera and forgets the previous test's
     * previewing camera and image.
     */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        previewing = null;
        image = null;
    }

    public static void show(File file) {
        image = file;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Defaults go in only while max-zoom is missing, so a Parameters that already has them
        // keeps the flash mode and zoom set on it since.
        if (parameters.get("max-zoom") == null) {
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    /** The settings of the camera that is previewing (null when none is). */
    public static Camera.Parameters parameters() {
        // Read once into a local, so the null check and the call use the same camera.
        ImageFileCamera camera = previewing;
        return camera == null ? null : camera.getParameters();
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        // Only the camera that is previewing clears the field; an older camera stopping leaves a
        // newer one's preview in place.
        if (previewing == this) {
            previewing = null;
        }
    }

    public static boolean isRunning() {
        return previewing != null;
    }

    /** One frame of the image before the lens; false when no camera is previewing. */
    public static boolean deliverFrame() {
        // Read once into a local, so a stopPreview between the check and the use cannot null it.
        ImageFileCamera camera = previewing;
        if (camera == null || image == null) {
            return false;
        }
        // The frame has the camera's preview size, e.g. 640x480.
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.invokePreviewCallback(nv21(image, size.width, size.height));
        return true;
    }

    /** The image, centred on white in a frame of the preview size, as NV21 bytes. */
    private static byte[] nv21(File file, int WIDTH, int HEIGHT) {
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        // NV21 is a full-size Y plane followed by interleaved V/U at a quarter of the pixels:
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        // Y 255 everywhere is white and chroma 128 is no colour, so the frame around the image is
        // plain white.
        java.util.Arrays.fill(data, 0, WIDTH * HEIGHT, (byte) 255);
        java.util.Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
        int w = source.getWidth();
        int h = source.getHeight();
        // Centring offsets: a 600x300 image in 640x480 starts at left 20, top 90; they go negative
        // when the image is larger than the frame.
        int left = (WIDTH - w) / 2;
        int top = (HEIGHT - h) / 2;
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = x + left;
                int py = y + top;
                // Pixels that fall outside the frame are dropped, so a larger image is cropped
                // around its centre.
                if (px < 0 || py < 0 || px >= WIDTH || py >= HEIGHT) {
                    continue;
                }
                int c = pixels[y * w + x];
                // Luminance with the usual 0.299/0.587/0.114 weights in integer thousandths: black
                // gives 0, white 255. Only Y is written, so the frame is grey.
                int lum = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                data[py * WIDTH + px] = (byte) lum;
            }
        }
        return data;
    }

    /** The display creates the surfaces of every SurfaceView under [root]. */
    public static void surfaceReady(View root) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(root)).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks during
            // surfaceCreated does not disturb the loop.
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                surfaceReady(group.getChildAt(i));
            }
        }
    }
}
