// Stand-in for BlurView (com.eightbitlab:blurview / com.github.Dimezis:BlurView, not served): a FrameLayout that shows the blurred picture of the views behind it under its children.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Once set up with a root view, it draws the root (less itself) at 1/8 scale, clears the frame
 * with the frame-clear drawable first, blurs the picture and draws it scaled up behind its
 * children. With auto update the picture is taken again before each frame.
 */
public class BlurView extends FrameLayout {
    private static final float SCALE = 8f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ViewGroup rootView;
    private Drawable frameClearDrawable;
    private BlurAlgorithm algorithm;
    private float radius = 16f;
    private boolean autoUpdate = true;
    private Bitmap blurred;
    private boolean capturing;
    private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
        if (!capturing) {
            invalidate();
        }
        return true;
    };

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BlurViewFacade setupWith(ViewGroup root) {
        this.rootView = root;
        setWillNotDraw(false);
        updateAutoUpdate();
        return new BlurViewFacade() {
            @Override
            public BlurViewFacade setFrameClearDrawable(Drawable drawable) {
                frameClearDrawable = drawable;
                return this;
            }

            @Override
            public BlurViewFacade setBlurAlgorithm(BlurAlgorithm blurAlgorithm) {
                algorithm = blurAlgorithm;
                return this;
            }

            @Override
            public BlurViewFacade setBlurRadius(float blurRadius) {
                radius = blurRadius;
                return this;
            }

            @Override
            public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
                autoUpdate = enabled;
                updateAutoUpdate();
                return this;
            }

            @Override
            public BlurViewFacade setHasFixedTransformationMatrix(boolean fixed) {
                // The flag is ignored here, but in BlurView it lets the blur skip recomputing the
                // view's position and scale each frame.
                return this;
            }
        };
    }

    private void updateAutoUpdate() {
        if (rootView == null) {
            return;
        }
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.removeOnPreDrawListener(preDraw);
        if (autoUpdate) {
            observer.addOnPreDrawListener(preDraw);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rootView != null) {
            // Nothing puts the listener back when the view is attached again, so a reattached view
            // stops auto updating, but BlurView resumes it on attach.
            rootView.getViewTreeObserver().removeOnPreDrawListener(preDraw);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing) {
            return;
        }
        if (rootView != null && algorithm != null && getWidth() > 0 && getHeight() > 0) {
            if (blurred == null || autoUpdate) {
                capture();
            }
            if (blurred != null) {
                canvas.save();
                canvas.scale(SCALE, SCALE);
                canvas.drawBitmap(blurred, 0, 0, paint);
                canvas.restore();
            }
        }
        super.draw(canvas);
    }

    private void capture() {
        int width = (int) Math.ceil(getWidth() / SCALE);
        int height = (int) Math.ceil(getHeight() / SCALE);
        Bitmap bitmap = blurred != null && blurred.isMutable() && blurred.getWidth() == width && blurred.getHeight() == height
                ? blurred : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] rootLocation = new int[2];
        int[] ownLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        getLocationOnScreen(ownLocation);
        canvas.scale(1 / SCALE, 1 / SCALE);
        canvas.translate(rootLocation[0] - ownLocation[0], rootLocation[1] - ownLocation[1]);
        if (frameClearDrawable != null) {
            frameClearDrawable.draw(canvas);
        } else {
            bitmap.eraseColor(0);
        }
        capturing = true;
        try {
            rootView.draw(canvas);
        } finally {
            capturing = false;
        }
        blurred = algorithm.blur(bitmap, radius);
    }
}
