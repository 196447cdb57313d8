/*
 * Runs a camera barcode scanner inside a slide-up panel and turns each decoded value into an
 * action for the hosting activity. Barcodes reach handleDetections(Barcode) through
 * barcodeScannerCallback, are de-duplicated, and then either go straight to the activity or, after
 * an HTTP lookup in checkCode, open a site view or a timed progress bar that runs the code when it
 * fills. The panel's slide offset drives colours, alpha and scale through setMainAlpha. A toggle
 * switch picks a ScannerMode (normal, permanent, flash or zoom), and only normal and permanent are
 * saved to preferences. A chain of ObjectAnimators loops the handle card left and right; the
 * shared cancelAnimation flag ends that loop with a reset animation. Callers construct the dialog
 * (which lays out the views), then drive startCamera/stopCamera and onPause/onResume, and call
 * onDestroy last to leave the event bus.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.FontManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch;
import com.google.android.gms.vision.Detector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.mlkit.vision.barcode.Barcode;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QRScannerSlidingDialog
{
    private final static String TAG = QRScannerSlidingDialog.class.getName();
    /**
     * Bundle key read by setSettings; when its value is true, the camera permission flag is
     * cleared and the no-permission layout is shown.
     */
    private final static String NO_PERMISSIONS = "NO_PERMISSIONS";
    /**
     * Code type used by the two-argument startCamera and by launchCustomScannerType when it
     * receives null.
     */
    public static final QRScanCall.CodeType codeTypeDefault = QRScanCall.CodeType.QR;
    /**
     * Preference key holding a ScannerMode value. setToggleSwitch and stopCamera also read it back
     * as a toggle position, so stored values must match switch positions.
     */
    public static String SCAN_MODE = "SCAN_MODE";
    /**
     * Shared client used only by checkCode, which cancels all of its queued and running calls
     * before each lookup, so only the newest code lookup can answer.
     */
    private final OkHttpClient mChaynsCodeClient = new OkHttpClient();
    private final boolean usingFrontCamera = false;
    private final Activity mActivity;
    private final View mMainView;
    private final LinearLayout mMainLayout;
    private final View vTouchDrag;
    private final SlidingUpPanelLayout mParentView;
    private final TextView tvToggleHint;
    private final ToggleSwitch toggleSwitch;
    private final LinearLayout mNoPermissionsLayout;
    private final Timer mAutoCloseTimer;
    /**
     * Gates camera start, flash control and overlay visibility; set from the permission callback
     * or from a silent checkSelfPermission in hidden mode.
     */
    private boolean hasCameraPermission;
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener;
    /**
     * Insertion order defines toggle positions: NORMAL, then PERMANENT only in one app variant,
     * then FLASH and ZOOM, so the switch has three or four segments.
     */
    private final LinkedHashMap<ScannerMode, Drawable> switchDrawables;
    private final Callback<Barcode> barcodeScannerCallback;
    /**
     * Schedules clearLastDetectionRunnable so that a code held in front of the camera becomes
     * eligible again 5 s after it was last seen.
     */
    private final Handler lastDetectedValueHandler;
    /**
     * Set by onPause so that onResume restarts the camera only after a real pause, not on the
     * first resume.
     */
    private boolean wasActivityResumed = false;
    /**
     * Forwards every event to the preview's own handler and returns false in every case, so the
     * event is never consumed here.
     */
    private final View.OnTouchListener CameraPreviewTouchListener = (v, event) -> {
        v.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return false;
            case MotionEvent.ACTION_MOVE:
                return false;
            default:
                return false;
        }
    };
    /**
     * Null whenever no camera runs; every camera, zoom and flash helper checks for null before
     * use.
     */
    private CameraSource mCameraSource = null;
    /**
     * Tracks the torch state so turnFlash skips redundant calls; stopCamera clears it because
     * stopping the source turns the light off.
     */
    private boolean mIsFlashActive = false;
    /**
     * Width in pixels of the preview, computed in configureDialogStyle; also the base for the
     * pinch-zoom step size.
     */
    private int screenWidth;
    private float mInitialMotionY;
    /**
     * Orientation seen on the previous configureDialogStyle call; compared with the new one to set
     * orientationChanged, which stopCamera checks in permanent mode.
     */
    private boolean currentscape;
    private boolean orientationChanged;
    private ChaynsWebViewCallback chaynsWebViewCallback;
    private View topBorderView;
    private View blackGradient;
    private InputMethodManager imm;
    /**
     * De-duplication key for detections; "" or null means no recent code, so the next detection of
     * any value is handled.
     */
    private String mLastDetectedBarcodeValue = "";
    private FrameLayout.LayoutParams previewLayoutParams;
    /**
     * True once the permission flow has reported a final result; stops startCamera from asking
     * again and lets setMainAlpha re-show the permission state.
     */
    private boolean cameraPermissionAsked;
    /**
     * Clears the de-duplication key so the same value is treated as new on its next detection.
     */
    private final Runnable clearLastDetectionRunnable = new Runnable() {
        @Override
        public void run() {
            mLastDetectedBarcodeValue = null;
        }
    };
    private FrameLayout flCameraPreview;
    private ObjectAnimator firstAnimation, rightAnimation, leftAnimation;
    private Animator.AnimatorListener rightListener, leftListener, firstListener;
    private final Runnable hideToggleHintRunnable;
    private Handler hideToggleHintHandler;
    private ObjectAnimator resetAnimation;
    private Animator.AnimatorListener resetListener;
    private boolean forceReset;
    /**
     * Swing of the dash animation in pixels, 50dp (100 px at density 2). While the progress bar
     * shows it is replaced by progressScreenWidth, and the reset listener restores it.
     */
    private int maxTrans;
    private CardView cvHandle;
    private RelativeLayout llHandle;
    /**
     * Starts as -1, which is opaque white as an ARGB int, until setSlidingColor stores the real
     * panel colour.
     */
    private int slidingColor = -1;
    private int slidingGreyColor;
    private boolean landscape;
    private boolean hiddenCamera;
    private boolean withQrButtonAnimation;
    private int numSwitchButtons;
    private CameraSourcePreview mPreview;
    private TextView tvNoPermissions;
    private RelativeLayout rlCameraOverlay;
    private RelativeLayout vQrFrame;
    private RelativeLayout rlHandleParent;
    /**
     * Read at the end of each dash leg: when true the leg is followed by a reset back to 0 instead
     * of the next leg. Panel sliding, stopDashAnimation and the progress bar set it.
     */
    private boolean cancelAnimation = false;
    /**
     * True from the start of a progress bar in animateResizeDragView until the reset animation
     * after it ends; taps on the content are ignored meanwhile.
     */
    private boolean isProgressBar;
    private ValueAnimator progressAnim;
    private RelativeLayout progressContainer;
    private boolean cameraStarted;
    private View vProgress;
    private TextView tvChaynsCodeDesc;
    private Button cancelButton;
    /**
     * Set by executeCode so that cancelling the progress animation still runs the pending code
     * once, instead of discarding it.
     */
    private boolean forceExecuteCode;
    /**
     * Full device width in pixels, taken when the progress bar starts; used as the bar's end width
     * and as the swing of the resets after it.
     */
    private int progressScreenWidth;
    /**
     * Last known location, filled in asynchronously by updateCurrentLocation and attached to every
     * scan result; stays null without a location permission.
     */
    private RequestGeoLocationCall.GeoLocation geoLocation;
    private ScannerMode scannerMode = ScannerMode.NORMAL;
    /**
     * Last code type and formats passed to setBackgroundIcon, exposed through getters so a later
     * scan can reuse them.
     */
    private QRScanCall.CodeType lastCodeType = codeTypeDefault;
    private int[] lastCodeFormats = null;

    /**
     * Takes the panel, its root view and the drag handle; builds the mode icons, lays out the
     * views through configureDialogStyle and registers on the event bus. The camera is not started
     * here.
     */
    @SuppressLint("ClickableViewAccessibility")
    public QRScannerSlidingDialog(Activity activity, View rootView, SlidingUpPanelLayout slidingLayout, View vDrag)
    {
        mAutoCloseTimer = null;
        // Turns a pinch into absolute zoom steps relative to the zoom level at gesture start.
        // Example: screenWidth 400 gives onePercentPixels 2, and maxZoom 60 gives zoomFactor 0.6.
        // Spreading the fingers 100 px adds round(100/2 * 0.6) = 30 to the starting zoom.
        mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {

            private Integer zoomStartOffset = null;
            private Float zoomFactor = null;
            private Float startSpan = null;
            private Float onePercentPixels = null;

            @Override
            public boolean onScale(@NotNull ScaleGestureDetector detector)
            {
                // Any field is still null when scaling happens outside begin/end, or when
                // getCurrentZoom returned null because no camera was running at gesture start;
                // then zoom is left alone.
                if (zoomStartOffset == null || zoomFactor == null || onePercentPixels == null || startSpan == null) {
                    return super.onScale(detector);
                }
                float spanDelta = detector.getCurrentSpan() - startSpan;
                int zoomDelta = Math.round((spanDelta / onePercentPixels) * zoomFactor);

                int nextZoom = zoomStartOffset + zoomDelta;
                setZoom(nextZoom);

                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(@NotNull ScaleGestureDetector detector)
            {
                // Zoom is snapshotted once per gesture, so each onScale sets an absolute level
                // from the total spread instead of adding to the previous frame's value.
                zoomStartOffset = getCurrentZoom();
                zoomFactor = getZoomFactor();
                onePercentPixels = screenWidth / 200F;
                startSpan = detector.getCurrentSpan();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(@NotNull ScaleGestureDetector detector)
            {
                // Clearing the snapshot makes any stray onScale after the gesture a no-op until
                // the next onScaleBegin.
                zoomStartOffset = null;
                zoomFactor = null;
                onePercentPixels = null;
                startSpan = null;
                super.onScaleEnd(detector);
            }
        };
        // The no-argument Handler binds to the looper of the constructing thread, so the dialog
        // must be built on a thread with a looper, such as the main thread.
        lastDetectedValueHandler = new Handler();

        mActivity = activity;
        mMainView = rootView;
        mParentView = slidingLayout;
        vTouchDrag = vDrag;

        mMainLayout = mMainView.findViewById(R.id.mainLayoutQR);
        mNoPermissionsLayout = mMainView.findViewById(R.id.llNoPermission);
        slidingGreyColor = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode);
        switchDrawables = new LinkedHashMap<>();

        // Icons are built only when the activity singleton exists; otherwise switchDrawables stays
        // empty and setToggleSwitch sets up no segments.
        if (SlitteActivity.getInstance() != null) {
            Bitmap normalIcon = SlitteActivity.getInstance().iconAsBitmap("fa-eye-slash", false, false, Iconify.FAIconStyle.REGULAR);
            Drawable normalDrawable = new BitmapDrawable(mActivity.getResources(), normalIcon);
            switchDrawables.put(ScannerMode.NORMAL, normalDrawable);
            // The PERMANENT segment exists only when isChaynsApp is true, which shifts FLASH and
            // ZOOM one position to the right.
            if (SlitteApp.Companion.isChaynsApp()) {
                Bitmap eyeIcon = SlitteActivity.getInstance().iconAsBitmap("fa-eye", false, false, Iconify.FAIconStyle.REGULAR);
                Drawable eyeDrawable = new BitmapDrawable(mActivity.getResources(), eyeIcon);
                switchDrawables.put(ScannerMode.PERMANENT, eyeDrawable);
            }
            Bitmap flashOnIcon = SlitteActivity.getInstance().iconAsBitmap("fa-lightbulb-on", false, false, Iconify.FAIconStyle.REGULAR);
            Drawable flashOnDrawable = new BitmapDrawable(mActivity.getResources(), flashOnIcon);
            switchDrawables.put(ScannerMode.FLASH, flashOnDrawable);
            Bitmap zoomIcon = SlitteActivity.getInstance().iconAsBitmap("fa-search-plus", false, false, Iconify.FAIconStyle.REGULAR);
            Drawable zoomDrawable = new BitmapDrawable(mActivity.getResources(), zoomIcon);
            switchDrawables.put(ScannerMode.ZOOM, zoomDrawable);
        }

        toggleSwitch = mMainView.findViewById(R.id.sbControls);
        tvToggleHint = mMainView.findViewById(R.id.tvToggleHint);
        hideToggleHintHandler = new Handler();
        // Posted 2 s after each mode change so the hint text disappears again; every change
        // removes the pending copy before posting.
        hideToggleHintRunnable = () -> {
            tvToggleHint.setVisibility(View.GONE);
        };

        // Must run after toggleSwitch and tvToggleHint are assigned, because it calls
        // setToggleSwitch, which uses both.
        configureDialogStyle();
        configureBtnGoSettings();
        // Paired with the unregister in onDestroy; skipping onDestroy keeps this instance
        // registered on the shared bus.
        EventBus.getInstance().register(this);
        // Assigned last; camera sources are only built later by startCamera, which attaches this
        // callback, so no detection arrives before it exists.
        barcodeScannerCallback = barcode -> {
            handleDetections(barcode);
        };
    }

    public boolean isProgressBar()
    {
        return isProgressBar;
    }

    /**
     * Lazily restores the mode from preferences by ordinal, so a stored 2 becomes FLASH; this
     * works because each mode's value equals its ordinal.
     */
    public ScannerMode getScannerMode()
    {
        if (scannerMode == null) {
            scannerMode = ScannerMode.values()[Preferences.getPreference(mActivity, SCAN_MODE, 0)];
        }
        return scannerMode;
    }

    public boolean isCameraStarted()
    {
        return cameraStarted;
    }

    /**
     * Records the requested code type and formats, then shows a barcode or QR background in the
     * frame. Needs configureDialogStyle to have found vQrFrame first.
     */
    public void setBackgroundIcon(QRScanCall.CodeType codeType, int[] codeFormats)
    {
        lastCodeType = codeType;
        lastCodeFormats = codeFormats;
        if (codeType == QRScanCall.CodeType.BARCODE) {
            vQrFrame.setBackgroundResource(R.drawable.barcode_logo);
        } else {
            vQrFrame.setBackgroundResource(R.drawable.qr_scanner_logo);
        }
    }

    private void createCameraSourceFront(QRScanCall.CodeType codeType, int[] codeFormats)
    {

        CameraSource.Builder builder = new CameraSource.Builder(mActivity)
                                               .setFacing(1)
                                               .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                                               .setRequestedFps(30f)
                                               .setCodeType(codeType, codeFormats);
        mCameraSource = builder.build();
        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
        startCameraSource();
    }

    /**
     * Builds a new back-camera source at 30 fps for the given code type, replaces mCameraSource,
     * attaches the detection callback and starts it. The autofocus callback only logs.
     */
    private void createCameraSourceBack(QRScanCall.CodeType codeType, int[] codeFormats)
    {
        CameraSource.Builder builder = new CameraSource.Builder(mActivity)
                                               .setFacing(0)
                                               .setRequestedFps(30f)
                                               .setCodeType(codeType, codeFormats);
        mCameraSource = builder.build();
        mCameraSource.setBarcodeScannerCallback(barcodeScannerCallback);
        mCameraSource.setAutoFocusMoveCallback(focused -> Log.d(TAG, "AutoFocus -> " + focused));
        startCameraSource();
    }

    /**
     * Starts the preview with the current source. The preview reports its aspect ratio back, which
     * feeds updatePreviewMargin. No-op while no source exists.
     */
    private void startCameraSource()
    {
        if (mCameraSource == null) {
            return;
        }
        Log.d(TAG, "Starting camera1");
        mPreview.start(mCameraSource, ratio -> {
            this.updatePreviewMargin(ratio);
        }, hiddenCamera);
        // The activity must be an AppCompatActivity; the dash loop starts only when it is at least
        // STARTED and the panel is collapsed in permanent mode.
        if (((AppCompatActivity)mActivity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (scannerMode == ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                startDashAnimation();
            }
        }
    }

    /**
     * Scans for the code type and formats a page asked for (the default type when none is given).
     */
    public void launchCustomScannerType(QRScanCall.CodeType codeType, int[] codeFormats)
    {
        // A null type falls back to the default type before the frame icon and the detector are
        // updated.
        QRScanCall.CodeType type = codeType != null ? codeType : codeTypeDefault;
        setBackgroundIcon(type, codeFormats);
        updateCameraSourceCodeType(type, codeFormats);
    }

    /**
     * Switches the running detector to another code type in place, without rebuilding the camera;
     * does nothing while no source exists.
     */
    public void updateCameraSourceCodeType(QRScanCall.CodeType codeType, int[] codeFormats)
    {
        if (mCameraSource == null) {
            return;
        }
        mCameraSource.setCodeType(codeType, codeFormats, false);
    }

    private void updatePreviewMargin(Float ratio)
    {
        // Safe zone in pixels: 1dp when a navigation bar is present, otherwise 20dp. At density 2
        // that is 2 px or 40 px.
        int tableSafeZone;
        if (SlitteApp.Companion.hasNavigationBar(mActivity)) {
            tableSafeZone =(int)(1 * Resources.getSystem().getDisplayMetrics().density);
        } else {
            tableSafeZone =(int)(20 * Resources.getSystem().getDisplayMetrics().density);
        }
        // Top margin that centres the scaled preview vertically, minus a safe zone. With
        // screenWidth 400, ratio 1.3333 and density 2 without a navigation bar:
        // (int)(533.32/2)=266, minus (200−40)=160, gives margin 106. The preview is then pulled up
        // by 106 px.
        int margin = (int) ((screenWidth * ratio) / 2) - ((int) (screenWidth / 2.0) - tableSafeZone);
        previewLayoutParams.topMargin = -margin;
        previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * ratio));
        mPreview.requestLayout();

        // Three seconds later the preview container is shown, or hidden when hiddenCamera is set,
        // and the background goes back to the panel colour.
        new Handler().postDelayed(() -> {
            if (flCameraPreview != null) {
                if (hiddenCamera) {
                    flCameraPreview.setVisibility(View.INVISIBLE);
                } else {
                    flCameraPreview.setVisibility(View.VISIBLE);
                }
            }
            mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
        }, 3000);

        // Half a second later the chosen mode is applied again: in the expanded panel flash turns
        // on or zoom sweeps to 50. In permanent mode with a collapsed panel the dash restarts,
        // with cancelAnimation cleared first because startDashAnimation returns early while it is
        // set.
        new Handler().postDelayed(() -> {
            if (scannerMode == ScannerMode.FLASH && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                turnFlash(true);
            }
            if (scannerMode == ScannerMode.ZOOM && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setZoom(50);
            }
            if (scannerMode == ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                cancelAnimation = false;
                startDashAnimation();
            }
        }, 500);
    }

    /**
     * Stops the preview and the source and drops the reference, so startCameraSource does nothing
     * until createCameraSourceBack builds a new source.
     */
    private void stopCameraSource()
    {
        Log.d(TAG, "Stopping camera preview");
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        mCameraSource = null;
    }

    /**
     * Restarts the source kept by onPause; the very first resume is skipped because
     * wasActivityResumed is still false.
     */
    public void onResume()
    {
        if (!wasActivityResumed) {
            return;
        }
        startCameraSource();
    }

    /**
     * Stops the preview and source but keeps mCameraSource, unlike stopCameraSource, so onResume
     * can start the same source again.
     */
    public void onPause()
    {
        wasActivityResumed = true;
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void onDestroy()
    {
        // Releases the camera before leaving the event bus.
        stopCameraSource();
        try {
            // Registration in the constructor uses EventBus.getInstance(), and this unregisters
            // from the same bus. Exceptions are swallowed so teardown always finishes.
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the panel slide offset to visuals. Example: offset 0.5 gives a background halfway
     * between the panel colour and black, a handle card halfway from grey to white, preview and
     * overlay alpha 0.5, top border alpha 0.5 and the fake handle scaled to half height.
     */
    public void setMainAlpha(float slideOffset)
    {
        float offset;
        int colorFrom = ContextCompat.getColor(mActivity,
            R.color.custom_bootom_nav_bar_inactive_light_mode);
        int colorTo = ContextCompat.getColor(mActivity,
            R.color.black);
        int transitionColor = slidingColor;
        if (slideOffset <= 1f) {
            offset = slideOffset;
            transitionColor = (Integer) new ArgbEvaluator().evaluate(offset, slidingColor, colorTo);
            colorFrom = (Integer) new ArgbEvaluator().evaluate(offset, colorFrom, Color.WHITE);
        }
        else {
            // Offsets above 1 make offset negative, so 1 - offset is above zero and the handle
            // colour is evaluated from white toward grey with that fraction.
            offset = (1f - slideOffset) / 1f;
            if (1F - offset > 0F) {
                colorFrom = (Integer) new ArgbEvaluator().evaluate((1F - offset), Color.WHITE,
                    ContextCompat.getColor(mActivity,
                        R.color.custom_bootom_nav_bar_inactive_light_mode));
            }
            else {
                offset = slideOffset;
            }
        }
        // Any opening sets cancelAnimation, so the dash loop ends with a reset after its current
        // leg. A fully closed panel clears it and forces alpha 0.
        if (slideOffset <= 0f) {
            cancelAnimation = false;
            offset = 0;
        } else {
            cancelAnimation = true;
        }
        float finalOffset = offset;
        int finalColorFrom = colorFrom;
        int finalTransitionColor = transitionColor;
        // Every view change runs on the UI thread with values captured in final locals above,
        // because the lambda cannot read the reassigned locals.
        mActivity.runOnUiThread(() -> {


            cvHandle.setCardBackgroundColor(finalColorFrom);

            rlCameraOverlay.setVisibility(View.VISIBLE);
            flCameraPreview.setVisibility(View.VISIBLE);
            flCameraPreview.setAlpha(finalOffset);
            rlCameraOverlay.setAlpha(finalOffset);
            blackGradient.setAlpha(finalOffset);
            topBorderView.setAlpha(1F - finalOffset);

            LinearLayout fakeHandleContainer = null;
            if (SlitteActivity.getInstance() != null) {
                fakeHandleContainer = SlitteActivity.getInstance().getFakeHandleContainer();
            }
            if (fakeHandleContainer != null) {
                // The fake handle shrinks toward its bottom edge: the pivot sits at its measured
                // height, or 0 if it is missing, and the fragment margin scales by the same
                // factor.
                fakeHandleContainer.setPivotY(SlitteActivity.getInstance() != null &&
                                                  SlitteActivity.getInstance().getFakeHandle() != null ?
                                                      SlitteActivity.getInstance().getFakeHandle().getMeasuredHeight() : 0);
                fakeHandleContainer.setScaleY(1f - finalOffset);
                SlitteActivity.getInstance().setFragmentContainerMargin(1F - finalOffset);
            }

            // The no-permission layout is hidden on every slide step; below offset 1
            // setHasPermission shows it again, but only after the permission was asked.
            mNoPermissionsLayout.setVisibility(View.GONE);
            if (slideOffset <= 1f) {
                if (cameraPermissionAsked) {
                    setHasPermission();
                }

                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(finalTransitionColor);
            } else {
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
            }
        });
    }

    /**
     * A null bundle is ignored. The NO_PERMISSIONS flag forces the no-permission view, and the
     * location is refreshed in either case.
     */
    public void setSettings(Bundle additionalParams)
    {

        if (additionalParams == null) {
            return;
        }

        if (additionalParams.getBoolean(NO_PERMISSIONS)) {
            hasCameraPermission = false;
            setHasPermission();
        }
        updateCurrentLocation();
    }

    /**
     * Needs fine location permission; otherwise returns at once and geoLocation keeps its old
     * value. The asynchronous result is stored in the field and as longitude and latitude strings
     * in preferences.
     */
    private void updateCurrentLocation()
    {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GPSManager.INSTANCE.getLastLocation(location -> {
            this.geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));
        });
    }

    /**
     * Does nothing before the overlay is found or without camera permission, so the overlay is
     * never shown over a camera that cannot run.
     */
    public void showHideOverlay(boolean show)
    {
        if (rlCameraOverlay == null) {
            return;
        }

        if (hasCameraPermission) {
            rlCameraOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Looks up views and builds the four dash animators and their listeners once (the null checks
     * keep them across calls). It then measures the display, sizes the preview and QR frame, and
     * adds a new CameraSourcePreview on every call.
     */
    public void configureDialogStyle()
    {
        flCameraPreview = mMainView.findViewById(R.id.flCameraPreview);
        tvNoPermissions = mMainView.findViewById(R.id.tvNoPermissions);
        FrameLayout previewHolder = mMainView.findViewById(R.id.flCameraPreviewHolder);
        rlCameraOverlay = mMainView.findViewById(R.id.rlCameraOverlay);
        // Pivots use measured sizes, which are 0 if the overlay has not been laid out yet.
        rlCameraOverlay.setPivotX(rlCameraOverlay.getMeasuredWidth());
        rlCameraOverlay.setPivotY(rlCameraOverlay.getMeasuredHeight());
        llHandle = mMainView.findViewById(R.id.llHandle);
        llHandle.setOnClickListener(this::llHandle_OnClick);
        llHandle.setOnTouchListener(this::llHandle_OnTouch);

        RelativeLayout rlScannerContent = mMainView.findViewById(R.id.rlScannerContent);

        // Drag view
        vTouchDrag.setZ(100);
        mParentView.setDragView(vTouchDrag);

        //Drag view animation
        maxTrans = (int) (50 * Resources.getSystem().getDisplayMetrics().density);
        cvHandle = mMainView.findViewById(R.id.cvHandle);


        // The dash loop chains legs through listeners: first moves to -maxTrans over 1.5 s, then
        // right and left alternate between -maxTrans and maxTrans over 2.5 s each until
        // cancelAnimation is set.
        if (firstAnimation == null) {
            firstAnimation = ObjectAnimator.ofFloat(
                cvHandle,
                "translationX",
                -maxTrans);
            firstAnimation.setDuration(1500);
        }

        if (rightAnimation == null) {
            rightAnimation = ObjectAnimator.ofFloat(
                cvHandle,
                "translationX",
                -maxTrans, maxTrans);
            rightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rightAnimation.setDuration(2500);
        }

        if (leftAnimation == null) {
            leftAnimation = ObjectAnimator.ofFloat(
                cvHandle,
                "translationX",
                maxTrans, -maxTrans);
            leftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            leftAnimation.setDuration(2500);
        }

        // Default reset moves back to 0 over 1 s. Its listener restores full scale and alpha at
        // the start; at the end it clears cancelAnimation and, after a progress bar, restarts the
        // dash loop and sets maxTrans back to 50dp.
        if (resetAnimation == null) {
            resetAnimation = ObjectAnimator.ofFloat(
                cvHandle,
                "translationX",
                0);
            resetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            resetAnimation.setDuration(1000);
            resetListener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.d("MA-TEST", "resetAnimation onAnimationStart");
                    cvHandle.setScaleY(1.0f);
                    cvHandle.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    cancelAnimation = false;
                    if (isProgressBar) {
                        // startDashAnimation can run here because cancelAnimation was cleared just
                        // above; isProgressBar is then cleared so the next reset does not restart
                        // the loop again.
                        startDashAnimation();
                        isProgressBar = false;
                        maxTrans = (int) (50 * Resources.getSystem().getDisplayMetrics().density);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            };
            resetAnimation.addListener(resetListener);
        }

        if (firstListener == null) {
            firstListener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.d("MA-TEST", "firstAnimation onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Cancelled during the first leg: a reset from -maxTrans to 0 is built with no
                    // explicit duration, so it uses the ObjectAnimator default of 300 ms.
                    if (cancelAnimation) {
                        resetAnimation = ObjectAnimator.ofFloat(
                            cvHandle,
                            "translationX",
                            -maxTrans, 0);
                        resetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        resetAnimation.addListener(resetListener);
                        resetAnimation.start();
                        return;
                    }
                    rightAnimation.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            };
        }

        if (rightListener == null) {
            rightListener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.d("MA-TEST", "rightAnimation onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The right leg ends at maxTrans. With a progress bar the reset starts from
                    // the far left instead (-progressScreenWidth) and takes 2.5 s; forceReset
                    // jumps to 0 at once; otherwise it takes 1 s.
                    if (cancelAnimation) {
                        if (isProgressBar) {
                            maxTrans = progressScreenWidth;
                            resetAnimation = ObjectAnimator.ofFloat(
                                cvHandle,
                                "translationX",
                                -maxTrans, 0);

                        }
                        else {
                            resetAnimation = ObjectAnimator.ofFloat(
                                cvHandle,
                                "translationX",
                                maxTrans, 0);
                        }
                        resetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        resetAnimation.addListener(resetListener);
                        if (forceReset) {
                            resetAnimation.setDuration(0);
                        }
                        else if (isProgressBar) {
                            resetAnimation.setDuration(2500);
                        }
                        else {
                            resetAnimation.setDuration(1000);
                        }
                        resetAnimation.start();
                        return;
                    }
                    leftAnimation.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            };
        }

        if (leftListener == null) {
            leftListener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.d("MA-TEST", "leftAnimation onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The left leg ends at -maxTrans, so the reset starts there; the progress bar
                    // case widens the swing to the full screen width before building it.
                    if (cancelAnimation) {
                        if (isProgressBar) {
                            maxTrans = progressScreenWidth;
                        }
                        resetAnimation = ObjectAnimator.ofFloat(
                            cvHandle,
                            "translationX",
                            -maxTrans, 0);
                        resetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        if (forceReset) {
                            resetAnimation.setDuration(0);
                        }
                        else if (isProgressBar) {
                            resetAnimation.setDuration(2500);
                        }
                        else {
                            resetAnimation.setDuration(1000);
                        }
                        resetAnimation.addListener(resetListener);
                        resetAnimation.start();
                        return;
                    }
                    rightAnimation.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            };
        }

        // If a loop is still running, its listeners are stripped so it stops after the current
        // leg; startDashAnimation attaches them again.
        if (rightAnimation.isRunning() || leftAnimation.isRunning()) {
            firstAnimation.removeAllListeners();
            leftAnimation.removeAllListeners();
            rightAnimation.removeAllListeners();
        }

        setToggleSwitch();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        rlScannerContent.setOnClickListener(this::mainLayoutQR_OnClick);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Point size = new Point();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        landscape = false;
        // Rotation 90 or 270 counts as landscape; the activity's own landscape flag can force
        // landscape too, and requireNonNull throws if no activity instance exists.
        if ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE) != null) {
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    landscape = false;
                    break;
                case Surface.ROTATION_90:
                    landscape = true;
                    break;
                case Surface.ROTATION_180:
                    landscape = false;
                    break;
                case Surface.ROTATION_270:
                    landscape = true;
                    break;
            }
        }
        if (landscape || Objects.requireNonNull(SlitteActivity.getInstance()).isLandscape()) {
            landscape = true;
        } else {
            landscape = false;
        }

        // orientationChanged is true only when this call sees a different orientation than the
        // previous call; on the first call the field's default false means portrait counts as
        // unchanged.
        if (currentscape != landscape) {
            orientationChanged = true;
            currentscape = landscape;
        } else {
            orientationChanged = false;
        }

        display.getSize(size);
        int width = 0;
        // Portrait takes the shorter display side, anything else the longer one. Example: a
        // 1080x2340 portrait phone gives 1080, capped at maxWidth below.
        if (!landscape && size.x <= size.y) {
            width = Math.min(size.x, size.y);
        } else {
            width = Math.max(size.x, size.y);
        }

        topBorderView = mMainView.findViewById(R.id.topBorder);
        int maxWidth = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_width_tablet);

        // Tablets and landscape use a third of the width. Example: 2000 px gives 666, and with
        // maxWidth 500 it becomes 500 because it is larger; a display narrower than maxWidth also
        // gets maxWidth.
        if (SlitteApp.Companion.isTablet() || landscape || size.x > size.y) {
            int fullWidth = width;
            width /= 3f;
            if (width > maxWidth || fullWidth < maxWidth) {
                width = maxWidth;
            }
            topBorderView.setVisibility(View.GONE);
        } else {
            width = Math.min(width, maxWidth);
            topBorderView.setVisibility(View.VISIBLE);
        }
        int height = size.y;
        screenWidth = width;

        blackGradient = mMainView.findViewById(R.id.blackGradient);
        // One-shot layout listener: it removes itself on the first pass and requests another
        // layout of the overlay.
        rlCameraOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                rlCameraOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                rlCameraOverlay.requestLayout();
            }
        });


        // A new preview with the computed width and full display height; a 4:3 box (ratio 1.3333)
        // is used until the camera reports its real ratio.
        mPreview = new CameraSourcePreview(mActivity, width, height);
        mPreview.setOnTouchListener(CameraPreviewTouchListener);
        previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 1.3333f));
        updatePreviewMargin(1.3333f);
        previewHolder.addView(mPreview, previewLayoutParams);

        vQrFrame = mMainView.findViewById(R.id.vQrFrame);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vQrFrame.getLayoutParams();

        // QR frame side: maxWidth/2.6 on tablets or in landscape, otherwise max(screenWidth,
        // maxWidth)/1.7. With maxWidth 500 that is 192 px, or 294 px on a phone narrower than 500
        // px.
        if (SlitteApp.Companion.isTablet() || landscape) {
            layoutParams.width = (int) (maxWidth / 2.6f);
            layoutParams.height = (int) (maxWidth / 2.6f);
        } else {
            layoutParams.width = (int)(Math.max(screenWidth, maxWidth) / 1.7f);
            layoutParams.height = (int)(Math.max(screenWidth, maxWidth) / 1.7f);
        }


        // The frame stays in the layout but is invisible when isChaynsApp is false.
        if (!SlitteApp.Companion.isChaynsApp()) {
            vQrFrame.setVisibility(View.INVISIBLE);
        }

        vQrFrame.requestLayout();
        // Stops any running dash leg without a reset, so the rebuilt layout starts with the handle
        // still.
        cancelDashAnimation();
    }

    /**
     * Creates one segment per icon. A setup callback draws black icons and 1dp separators; a
     * checked callback turns the icon white, sets the mode, shows a hint for 2 s and applies flash
     * or zoom; an unchecked callback turns it black again, switches flash off and resets zoom.
     */
    public void setToggleSwitch()
    {
        if (switchDrawables.size() > 0) {
            toggleSwitch.setUncheckedBackgroundColor(ContextCompat.getColor(mActivity, R.color.fully_transparent));
            toggleSwitch.setCheckedBackgroundColor(ContextCompat.getColor(mActivity, R.color.fully_transparent));
            numSwitchButtons = switchDrawables.size();
            toggleSwitch.setBorderRadius((int) (5 * Resources.getSystem().getDisplayMetrics().density));
            toggleSwitch.setView(R.layout.qrscanner_switch_item_layout, numSwitchButtons, (view1, regular_view, pos) -> {
                View separator = view1.findViewById(R.id.separator);
                separator.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) separator.getLayoutParams();
                params.width = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                params.bottomMargin = 0;
                params.topMargin = 0;
                // A segment position maps to its mode through the LinkedHashMap's insertion order,
                // so position 1 is PERMANENT or FLASH depending on the variant.
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[pos];
                view1.mode = mode;
                ImageView iv = regular_view.findViewById(R.id.ivToggleIcon);
                if (mode == ScannerMode.ZOOM ) {
                    LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams)iv.getLayoutParams();
                    iconLayoutParams.width =  (int) (16 * Resources.getSystem().getDisplayMetrics().density);
                    iconLayoutParams.height =  (int) (16 * Resources.getSystem().getDisplayMetrics().density);
                }
                Drawable switchDrawable = switchDrawables.get(mode);
                // Each icon is mutated before tinting, so the colour filter applied here does not
                // spread to other users of the same drawable state.
                switchDrawable.mutate();
                switchDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
                iv.setImageDrawable(switchDrawable);
            }, (view1, pos) -> {
                View separator =((RelativeLayout)view1.getParent()).findViewById(R.id.separator);
                separator.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) separator.getLayoutParams();
                params.width = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                params.bottomMargin = 0;
                params.topMargin = 0;
                ImageView iv = view1.findViewById(R.id.ivToggleIcon);
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[pos];

                Drawable switchDrawable = switchDrawables.get(mode);
                switchDrawable.mutate();
                switchDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                iv.setImageDrawable(switchDrawable);
                if (mode == ScannerMode.NORMAL) {
                    scannerMode = ScannerMode.NORMAL;
                    stopDashAnimation();
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_permanent_off));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    // Only NORMAL and PERMANENT are saved; FLASH and ZOOM last only until the
                    // toggle is reset from preferences.
                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.getValue());
                } else if (mode == ScannerMode.PERMANENT) {
                    scannerMode = ScannerMode.PERMANENT;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_permanent_on));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.getValue());
                } else if (mode == ScannerMode.FLASH) {
                    scannerMode = ScannerMode.FLASH;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_flash_on));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    stopDashAnimation();
                    turnFlash(true);
                } else if (mode == ScannerMode.ZOOM) {
                    scannerMode = ScannerMode.ZOOM;
                    tvToggleHint.setText(mActivity.getString(R.string.toggle_hint_zoom_in));
                    tvToggleHint.setVisibility(View.VISIBLE);
                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable);
                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000);
                    stopDashAnimation();
                    setZoom(50);
                }
            }, (view1, pos) -> {
                ImageView iv = view1.findViewById(R.id.ivToggleIcon);
                ScannerMode mode = (ScannerMode) switchDrawables.keySet().toArray()[pos];
                Drawable switchDrawable = switchDrawables.get(mode);
                switchDrawable.mutate();
                switchDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
                iv.setImageDrawable(switchDrawable);
                if (mode == ScannerMode.FLASH) {
                    turnFlash(false);
                } else if (mode == ScannerMode.ZOOM) {
                    // Zoom resets to 0 only when a camera runs and its zoom is above 1, so leaving
                    // ZOOM with no camera does nothing.
                    if (getCurrentZoom() != null && getCurrentZoom() > 1) {
                        setZoom(0);
                    }
                }
            });

            // Restores the saved mode as a position. Saved values are only 0 or 1, which match the
            // NORMAL and PERMANENT positions when PERMANENT is present.
            int savedScannerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0);
            toggleSwitch.setCheckedPosition(savedScannerMode);
            // Half a second later, permanent mode starts the camera visibly if it is not running
            // yet and the preview exists.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (QRScannerSlidingDialog.this.scannerMode == ScannerMode.PERMANENT && !cameraStarted && mPreview != null) {
                        startCamera(false, false);
                    }
                }
            }, 500);
        }
    }

    /**
     * Starts the dash loop unless a leg is running or cancelAnimation is set. Listeners are
     * attached again because cancelDashAnimation and configureDialogStyle strip them.
     */
    public void startDashAnimation()
    {
        if (rightAnimation.isRunning() || leftAnimation.isRunning() || cancelAnimation) {
            return;
        }
        firstAnimation.removeAllListeners();
        firstAnimation.addListener(firstListener);
        firstAnimation.start();
        leftAnimation.removeAllListeners();
        leftAnimation.addListener(leftListener);
        rightAnimation.removeAllListeners();
        rightAnimation.addListener(rightListener);
        cancelAnimation = false;
        forceReset = false;
    }

    /**
     * Listeners are removed before each cancel because cancel also fires onAnimationEnd, which
     * would otherwise start the next leg or a reset.
     */
    public void cancelDashAnimation()
    {
        if (firstAnimation.isRunning()) {
            firstAnimation.removeAllListeners();
            firstAnimation.cancel();
        }

        if (leftAnimation.isRunning()) {
            leftAnimation.removeAllListeners();
            leftAnimation.cancel();
        }

        if (rightAnimation.isRunning()) {
            rightAnimation.removeAllListeners();
            rightAnimation.cancel();
        }
    }

    /**
     * Only raises the flag; the running leg finishes and its listener then runs the reset back to
     * 0.
     */
    public void stopDashAnimation()
    {
        cancelAnimation = true;
    }

    /**
     * Shows or hides the progress bar. true scales the panel from 1.0 to 1.07, makes the fake
     * handle 42dp and builds the bar; false scales back to 1.0, makes it 30.5dp and slides the
     * handle back from the left.
     */
    public void animateResizeDragView(boolean showProgressBar, final Intent i, final ChaynsCode chaynsCode)
    {
        rlHandleParent = mMainLayout.findViewById(R.id.rlHandleParent);
        cancelDashAnimation();

        ValueAnimator animator = ValueAnimator.ofFloat(showProgressBar ? 1.0f : 1.07f, !showProgressBar ? 1.0f : 1.07f);
        animator.setDuration(200);

        if (SlitteActivity.getInstance() != null &&
                SlitteActivity.getInstance().getFakeHandle() != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) SlitteActivity.getInstance().getFakeHandle().getLayoutParams();
            int normal_height = (int) (42 * Resources.getSystem().getDisplayMetrics().density);
            int thin_height = (int) (30.5 * Resources.getSystem().getDisplayMetrics().density);

            if (showProgressBar) {
                layoutParams.height = normal_height;
            } else {
                layoutParams.height = thin_height;
            }
        }

        animator.addUpdateListener(valueAnimator -> {
            float value = (float) valueAnimator.getAnimatedValue();
            if (mMainView != null) {
                mMainView.setScaleY(value);
            }

            // While shrinking back, every frame at scale 1.01 or less starts a reset from
            // -progressScreenWidth to 0 with resetListener, which also restarts the dash loop
            // after a progress bar.
            if (!showProgressBar && value <= 1.01f) {
                resetAnimation = ObjectAnimator.ofFloat(
                    cvHandle,
                    "translationX",
                    -progressScreenWidth, 0);
                resetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                resetAnimation.setDuration(1000);
                resetAnimation.addListener(resetListener);
                resetAnimation.start();
            }
        });
        animator.start();

        // Builds the bar only when none is showing; cancelAnimation makes any running dash leg end
        // in a reset.
        if (showProgressBar && !isProgressBar) {
            cancelAnimation = true;
            isProgressBar = true;
            int progressBarColor = -1;

            try {
                Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(new long[]{0, 200}, -1);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Width of the whole device display in pixels, not the panel width, so the bar and the
            // later resets span the full screen.
            progressScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

            // A container left from an earlier bar is removed before the new one is added.
            if (this.progressContainer != null) {
                rlHandleParent.removeView(this.progressContainer);
            }
            this.progressContainer = new RelativeLayout(mActivity);
            this.progressContainer.setClipChildren(false);
            this.progressContainer.setClipToPadding(false);
            vProgress = new View(mActivity);
            tvChaynsCodeDesc = new TextView(mActivity);
            cancelButton = new Button(mActivity);
            // The inflated animation runs on the handle card; when it ends, the listener below
            // starts the progress fill.
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.scanner_animation1);

            set.setTarget(cvHandle);
            AnimatorSet setCon = new AnimatorSet();
            setCon.play(set);

            int height = (int) (37 * Resources.getSystem().getDisplayMetrics().density);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(progressScreenWidth, height);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The container is shifted left by one full screen width.
            layoutParams1.leftMargin = progressScreenWidth * -1;
            rlHandleParent.addView(this.progressContainer, layoutParams1);

            // The fill view starts 1dp wide and is widened frame by frame by progressAnim.
            vProgress.setId(R.id.view_scanner_progress);
            vProgress.setPivotY(0f);
            vProgress.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode));
            vProgress.setAlpha(0.3f);
            int width = (int)(1 * Resources.getSystem().getDisplayMetrics().density);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            this.progressContainer.addView(vProgress, progressParams);

            // Dark mode, from the system or from the location's colour mode, makes the text and
            // close icon white instead of the border colour.
            boolean isDark = false;
                if (SlitteApp.Companion.isDarkModeOn(mActivity) || SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) {
                    isDark = true;
                }


            progressBarColor = isDark ? Color.WHITE : ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_dark_mode);
            tvChaynsCodeDesc.setTextSize(13);
            Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), FontManager.getFontName());
            tvChaynsCodeDesc.setTypeface(typeFace);
            tvChaynsCodeDesc.setTextColor(progressBarColor);
            RelativeLayout.LayoutParams tvDescriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int marginLeft = (int) (25 * Resources.getSystem().getDisplayMetrics().density);
            tvDescriptionParams.leftMargin = marginLeft;
            tvDescriptionParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            // chaynsCode must be non-null when the bar is shown, because its description is read
            // here.
            tvChaynsCodeDesc.setText(chaynsCode.description);
            this.progressContainer.addView(tvChaynsCodeDesc, tvDescriptionParams);
            // The close button gets a fixed id and is exposed through getCancelButton so the owner
            // can attach its click action.
            cancelButton.setId(R.id.view_scanner_cancel_progress);
            Bitmap closeIcon = SlitteActivity.getInstance().iconAsBitmap("fa-times", false, false, Iconify.FAIconStyle.LIGHT);
            Drawable cancelDrawable = new BitmapDrawable(mActivity.getResources(), closeIcon);
            cancelDrawable.mutate();
            cancelDrawable.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
            cancelButton.setBackground(cancelDrawable);
            int buttonHeight = (int)(16 * Resources.getSystem().getDisplayMetrics().density);
            int buttonWidth = (int)(12 * Resources.getSystem().getDisplayMetrics().density);
            float right = 25 * Resources.getSystem().getDisplayMetrics().density;
            int marginRight = (int) (25 * Resources.getSystem().getDisplayMetrics().density);
            RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            cancelParams.rightMargin = marginRight;
            cancelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cancelParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            this.progressContainer.addView(cancelButton, cancelParams);

            // With a single value, the animator grows the fill from 0 to the full screen width
            // over 2 s.
            progressAnim = ValueAnimator.ofFloat(progressScreenWidth);
            progressAnim.addUpdateListener(valueAnimator -> {
                ViewGroup.LayoutParams params = vProgress.getLayoutParams();
                if (params == null) {
                    return;
                }
                Float value = (Float)valueAnimator.getAnimatedValue();
                params.width = (int)((float)value);
                vProgress.setLayoutParams(params);

                // At full width the bar is torn down and the code is run. Teardown cancels this
                // animator, but forceExecuteCode is false on this path, so the code runs only
                // once.
                if (value >= progressScreenWidth) {
                    resetDashAnimation();
                    handleChaynsCode(i, chaynsCode);
                }
            });
            progressAnim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {}

                // Cancelling normally drops the code; only executeCode sets the flag that runs it
                // on cancel.
                @Override
                public void onAnimationCancel(Animator animation)
                {
                    if (forceExecuteCode) {
                        handleChaynsCode(i, chaynsCode);
                        forceExecuteCode = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            progressAnim.setDuration(2000);

            setCon.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    progressAnim.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            setCon.start();
        }
    }

    /**
     * Closes an open panel, then routes by code type. SITE or TAPP with location info and a site
     * id opens a site view built from a bundle; every other case sends the raw result intent to
     * the activity. Each path ends with tracking and a 200 ms vibration.
     */
    private void handleChaynsCode(Intent i, ChaynsCode chaynsCode)
    {
        if (mParentView.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            SlitteActivity.getInstance().closeSlidingQRScanner();
        }
        if (chaynsCode.type == ChaynsCodeType.SITE.getValue()) {
            if (chaynsCode.locationInfo == null || TextUtils.isEmpty(chaynsCode.siteId)) {
                ((SlitteActivity) mActivity).sendQRScannerResult(i);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/" + chaynsCode.siteId);
                bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo.locationName);
                bundle.putBoolean("INTENT_LOGIN", true);
                bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
                // A colour without '#' gets one prepended, so "ff0000" becomes "#ff0000".
                if (!TextUtils.isEmpty(chaynsCode.locationInfo.color)) {
                    String color = chaynsCode.locationInfo.color;
                    if (color != null && !color.contains("#")) {
                        color = "#" + color;
                    }
                    bundle.putString("INTENT_MAIN_COLOR", color);
                }
                bundle.putString("INTENT_COLOR_MODE", String.valueOf(chaynsCode.locationInfo.colorMode));
                bundle.putString("INTENT_SITEID", chaynsCode.siteId);
                SlitteActivity.getInstance().createChaynsSiteView(bundle);
            }

        } else if (chaynsCode.type == ChaynsCodeType.TAPP.getValue()) {
            if (chaynsCode.locationInfo == null || TextUtils.isEmpty(chaynsCode.siteId)) {
                ((SlitteActivity) mActivity).sendQRScannerResult(i);
            } else {
                Bundle bundle = new Bundle();
                String url = "https://sites.example/" + chaynsCode.siteId + "/tapp/index/" + chaynsCode.tappId;
                bundle.putString("INTENT_EXTRA_URL_EXTERN", url);
                bundle.putString("TAPP_ID_URL", url + "/tapp/index/" + chaynsCode.tappId);
                bundle.putString("TAPP_ID", String.valueOf(chaynsCode.tappId));
                bundle.putString("TAPP_ADDITIONAL_PARAM", chaynsCode.getUrlParameter());
                bundle.putBoolean("INTENT_LOGIN", true);
                bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
                bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo.locationName);
                if (!TextUtils.isEmpty(chaynsCode.locationInfo.color)) {
                    String color = chaynsCode.locationInfo.color;
                    if (color != null && !color.contains("#")) {
                        color = "#" + color;
                    }
                    bundle.putString("INTENT_MAIN_COLOR", color);
                }

                bundle.putString("INTENT_COLOR_MODE", String.valueOf(chaynsCode.locationInfo.colorMode));
                bundle.putString("INTENT_SITEID", chaynsCode.siteId);
                SlitteActivity.getInstance().createChaynsSiteView(bundle);

            }
        } else {
            ((SlitteActivity) mActivity).sendQRScannerResult(i);
        }
        sendCodeTrackingEntry(chaynsCode);
        try {
            Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posts a tracking record for SITE and TAPP codes only. The target falls back to the logged-in
     * person's id and name when the code has none; failures and responses of 300 or above are only
     * logged.
     */
    private void sendCodeTrackingEntry(ChaynsCode chaynsCode)
    {
        if (chaynsCode == null) {
            return;
        }

        if (chaynsCode.type != ChaynsCodeType.TAPP.getValue() && chaynsCode.type != ChaynsCodeType.SITE.getValue()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient();
            String targetId = chaynsCode.siteId;
            String targetName = null;

            if (chaynsCode.locationInfo != null) {
                targetName = chaynsCode.locationInfo.locationName;
            }

            if (LoginManager.Companion.getInstance() != null) {
                if (TextUtils.isEmpty(targetId)) {
                    targetId = LoginManager.Companion.getInstance().getPersonID();
                }

                if (TextUtils.isEmpty(targetName)) {
                    targetName = LoginManager.Companion.getInstance().getName();
                }
            }

            JsonObject json = new JsonObject();
            json.addProperty("code", String.valueOf(chaynsCode.getCode()));
            json.addProperty("codeType", chaynsCode.type);
            json.addProperty("name", String.valueOf(chaynsCode.getName()));
            // String.valueOf turns a missing target into the literal text "null" rather than
            // leaving the property out.
            json.addProperty("targetId", String.valueOf(targetId));
            json.addProperty("targetName", String.valueOf(targetName));
            String jsonString = json.toString();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonString);

            Request request = new Request.Builder()
                                      .url("https://api.example/code-administration/v1.0/tracking")
                                      .header("User-Agent", SlitteApp.Companion.getUserAgent())
                                      .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                                      .header("Accept", "application/json")
                                      .post(body)
                                      .build();

            client.newCall(request).enqueue(new okhttp3.Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Log.w(TAG, e, "sendCodeTrackingEntry onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.code() >= 300) {
                        Log.e(TAG, "sendCodeTrackingEntry request code failed", new LogData()
                                                                                       .add("responseCode", response.code())
                                                                                       .add("responseMessage", response.message()));
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e(TAG, exception, "sendCodeTracking exception");
        }
    }

    public Button getCancelButton()
    {
        return cancelButton;
    }

    /**
     * On the UI thread: cancels the fill (which may run the code, see forceExecuteCode), shrinks
     * the panel back and removes the bar container.
     */
    public void resetDashAnimation()
    {
        mActivity.runOnUiThread(() -> {
            progressAnim.cancel();
            animateResizeDragView(false, null, null);
            rlHandleParent.removeView(progressContainer);
        });

    }

    /**
     * Sets the flag before the reset so the cancel listener runs the pending code at once; that
     * listener then clears the flag.
     */
    public void executeCode()
    {
        mActivity.runOnUiThread(() -> {
            forceExecuteCode = true;
            resetDashAnimation();
        });
    }

    /**
     * Scales the drag view from its bottom edge: full height when expanded, 70% otherwise.
     */
    public void resizeDragView(boolean expanded)
    {
        if (vTouchDrag != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vTouchDrag.getLayoutParams();
            vTouchDrag.setPivotY(layoutParams.height);
            if (expanded) {
                vTouchDrag.setScaleY( 1.0f);
            } else {
                vTouchDrag.setScaleY( 0.7f);
            }
        }

    }

    /**
     * Picks the button colour: the site view's colour when one is visible (a colour that fails to
     * parse keeps the default), else the app's default scheme colour when isChaynsApp is true,
     * else the dialog button colour.
     */
    private void configureBtnGoSettings()
    {
        Button btGoSettings = mMainView.findViewById(R.id.btGoSettings);
        btGoSettings.setOnClickListener(this::btnGoSettings_OnClick);

        int btnColor = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();
        if (Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsSiteViewVisible()) {
            try {
                String color = SlitteActivity.getInstance().getChaynsSiteViewColor();
                ColorManager colorManager = new ColorManager(Color.parseColor(color), ColorManager.MODE.LIGHT);
                btnColor = colorManager.getDialogButtonBackgroundActive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (SlitteApp.Companion.isChaynsApp()) {
            btnColor = SlitteApp.Companion.getDefaultColorSchemeColor();
        }
        btGoSettings.setBackgroundResource(R.drawable.rounded_corner);
        // The colour is applied only when the background resource loads as a GradientDrawable.
        if (btGoSettings.getBackground() instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) btGoSettings.getBackground();
            drawable.setColor(btnColor);
        }
    }

    /**
     * Opens this app's system settings page so the user can grant the camera permission there.
     */
    private void btnGoSettings_OnClick(View btnGoSettings)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    /**
     * Ignored while the other scanner dialog has its camera running; the click is posted with no
     * delay so the panel handles it after the current touch event.
     */
    public void llHandle_OnClick(View view)
    {
        if (mParentView == null) {
            return;
        }
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted()) {
            return;
        }

        Handler h = new Handler();
        h.postDelayed(mParentView::handleClick, 0);
    }

    /**
     * A downward swipe of more than 100 px moves SEARCH to EXPANDED or EXPANDED to COLLAPSED.
     * Example: down at y 50 and up at 180 gives 130. Returning false lets the click listener still
     * fire.
     */
    public boolean llHandle_OnTouch(View view, MotionEvent ev)
    {
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted()) {
            return false;
        }
        final int action = ev.getAction();
        final float y = ev.getY();
        final float yDiff = y - mInitialMotionY;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = y;
                break;

            case MotionEvent.ACTION_UP:
                if (yDiff > 100) {
                    if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.SEARCH) {
                        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    } else if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
                mInitialMotionY = 0;
                break;
        }
        return false;
    }

    /**
     * Switches the torch only when it would change state, with permission and a flash-capable
     * source; the flag changes only when the source reports success, and errors are logged.
     */
    private void turnFlash(boolean shouldActivateFlash)
    {
        try {
            if (!hasCameraPermission) {
                return;
            }

            if (mCameraSource == null || !mCameraSource.isFlashSupported()) {
                return;
            }

            if (!shouldActivateFlash) {
                if (!mIsFlashActive) {
                    return;
                }

                if (mCameraSource.deactivateFlash()) {
                    mIsFlashActive = false;
                }
            } else {
                if (mIsFlashActive) {
                    return;
                }

                if (mCameraSource.activateFlash()) {
                    mIsFlashActive = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Failed to toggle flash");
        }
    }

    /**
     * Ignored while a progress bar runs; otherwise expands the panel and hides the keyboard 200 ms
     * later.
     */
    private void mainLayoutQR_OnClick(View o)
    {
        if (isProgressBar) {
            return;
        }
        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Handler h = new Handler();
        h.postDelayed(() -> imm.hideSoftInputFromWindow(o.getWindowToken(), 0), 200);
    }

    /**
     * Brings the app to the foreground if needed, then builds a result intent with the raw text
     * and last location. Values containing the voucher markers, or the web callback mode, go
     * straight to handleScanResult; everything else is looked up first.
     */
    private void setScanResult(final String raw)
    {
        if (!SlitteApp.Companion.isActivityInForeground()) {
            Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
            mActivity.startActivity(launchIntent);
        }

        String rawResult = raw == null ? "" : raw;
        Log.v(TAG, "SetScanResult", new LogData().add("rawResult", rawResult));
        Bundle bundleResult = new Bundle();
        bundleResult.putString("INTENT_QR_CODE_RESULT", rawResult);
        bundleResult.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation);
        Intent result = new Intent();
        result.putExtras(bundleResult);
        mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, result);
        if (rawResult.toLowerCase().contains("gutschein?c=") ||
                rawResult.toLowerCase().contains("voucher?c=") ||
                rawResult.toLowerCase().contains("gutscheine?c=") ||
                Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsWebViewCallback()) {
            handleScanResult(result);
        } else {
            // Only the last path segment is sent, so "a/b/XYZ" yields "XYZ"; with no slash,
            // lastIndexOf gives -1 and the whole value is used.
            String code = rawResult.substring(rawResult.lastIndexOf("/") + 1);
            checkCode(code, new HttpCallback()
            {
                @Override
                public void onResponse(Response response)
                {
                    try {

                        if (response.code() == 200) {
                            // In permanent mode with a collapsed panel over a web dialog or site
                            // view, a known code gets the progress bar instead of running at once.
                            boolean showGreenDialog = mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED &&
                                                          scannerMode == ScannerMode.PERMANENT &&
                                                          (WebDialog.getInstance().isWebDialogIsShown() || Objects.requireNonNull(SlitteActivity.getInstance()).isChaynsSiteViewVisible());
                            // The body stream can be read only once, so it is read into a string
                            // before parsing.
                            String resp = response.body().string().trim();
                            ChaynsCode chaynsCode = new Gson().fromJson(resp, ChaynsCode.class);
                            chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
                            if (!showGreenDialog) {
                                handleChaynsCode(result, chaynsCode);
                            } else {
                                if (TextUtils.isEmpty(chaynsCode.description)) {
                                    chaynsCode.setDescription(mActivity.getResources().getString(R.string.success_qr_code_toast));
                                }
                                // OkHttp delivers callbacks on a background thread, so building
                                // the bar is posted to the main looper.
                                Handler mainHandler = new Handler(Looper.getMainLooper());

                                mainHandler.post(() -> {
                                    animateResizeDragView(true, result, chaynsCode);
                                });
                            }
                            Log.d("MA-TEST", "chaynsCode parsed");
                        } else {
                            handleScanResult(result);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "Unhandled error while processing code response");
                        handleScanResult(result);
                    }
                }

                @Override
                public void onFailure(Call request, IOException e)
                {
                    handleScanResult(result);
                }
            });
        }
    }

    /**
     * Stops the camera unless the mode is PERMANENT, passes the result to the activity and
     * vibrates for 200 ms.
     */
    private void handleScanResult(Intent result)
    {
        if (scannerMode != ScannerMode.PERMANENT) {
            stopCamera();
        }

        ((SlitteActivity) mActivity).sendQRScannerResult(result);

        try {
            Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Does nothing while the panel is collapsed; otherwise shows or hides the no-permission
     * message and turns the background black when permission is missing.
     */
    private void setHasPermission()
    {
        if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            return;
        }

        mNoPermissionsLayout.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
        if (!hasCameraPermission) {
            String message = mActivity.getResources().getString(R.string.no_camera_permissions);
            tvNoPermissions.setText(message);
            tvNoPermissions.setTextColor(Color.WHITE);
        }

        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(hasCameraPermission ? slidingColor : Color.BLACK);
        rlCameraOverlay.setVisibility(hasCameraPermission ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setSlidingColor(int slidingColor, int greyColor, ColorManager.MODE mode, final Callback<Void> callback)
    {
        int oldSlidingColor = this.slidingColor;
        this.slidingColor = slidingColor;
        this.slidingGreyColor = greyColor;

        if (mMainLayout == null || mActivity == null) {
            return;
        }

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldSlidingColor, this.slidingColor);
        colorAnimation.setDuration(mActivity.getResources().getInteger(R.integer.navigation_animation_duration));
        colorAnimation.addUpdateListener(animator -> {
            mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor((int) animator.getAnimatedValue());
            if (SlitteActivity.getInstance() != null &&
                SlitteActivity.getInstance().getFakeHandle() != null) {
                SlitteActivity.getInstance().getFakeHandle().setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (callback != null) {
                callback.callback(null);
            }
            colorAnimation.start();
            if (topBorderView != null) {
                topBorderView.setBackgroundColor(ContextCompat.getColor(mActivity, mode == ColorManager.MODE.DARK ? R.color.custom_bootom_nav_bar_border_dark_mode : R.color.custom_bootom_nav_bar_border_light_mode));
            }
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getFakeHandleContainer() != null) {
                SlitteActivity.getInstance().getFakeHandleContainer().setBackgroundColor(mode == ColorManager.MODE.DARK ?
                    ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_dark_mode) :
                    ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_light_mode));
            }

        });

    }

    private void handleDetections(@NonNull Detector.Detections<Barcode> detections)
    {
        try {

            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() < 1) {
                return;
            }
            Barcode barcode = barcodes.valueAt(0);
            if (Objects.equals(barcode.getRawValue(), mLastDetectedBarcodeValue)) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (!barcode.getRawValue().equals(mLastDetectedBarcodeValue)) {
                        return;
                    }
                    mLastDetectedBarcodeValue = "";
                }, 1000);
            });

            mLastDetectedBarcodeValue = barcode.getRawValue();
            setScanResult(barcode.getRawValue());

            Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()));
        } catch (Exception exception) {
            Log.d(TAG, exception, "Failed to handle result");
        }

    }

    private void handleDetections(@NonNull Barcode barcode)
    {
        try {
            // Every detection cancels the pending clear, so the timer restarts from the latest
            // sighting.
            if (lastDetectedValueHandler.hasCallbacks(clearLastDetectionRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable);
            }

            // A repeat of the current value (ignoring case) re-arms the 5 s clear and is dropped.
            // A null raw value throws here and is only logged by the catch below.
            if (Objects.requireNonNull(barcode.getRawValue()).equalsIgnoreCase(mLastDetectedBarcodeValue)) {
                lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 5000);
                return;
            }

            // in permanent mode with a collapsed panel only own codes are handled
            if (scannerMode == ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                if (barcode.getRawValue() != null && barcode.getRawValue().contains("codes.example")) {
                } else if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    return;
                }
            }

            // The value is recorded before dispatch, so detections arriving during the lookup are
            // treated as repeats.
            mLastDetectedBarcodeValue = barcode.getRawValue();
            setScanResult(barcode.getRawValue());

            Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()).add("lastBarcode", mLastDetectedBarcodeValue));
        } catch (Exception exception) {
            Log.d(TAG, exception, "Failed to handle result");
        }
    }

    /**
     * Marks the permission flow as done and shows the overlay on the panel colour; setMainAlpha
     * later uses the flag to re-check the permission state.
     */
    public void setPermissionsAsked(boolean permissionAsked)
    {
        this.cameraPermissionAsked = permissionAsked;
        mNoPermissionsLayout.setVisibility(View.GONE);
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
        rlCameraOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Starts with the default code type and all formats.
     */
    public void startCamera(boolean hideOverlay, boolean qrAnimation)
    {
        startCamera(hideOverlay, qrAnimation, codeTypeDefault, null);
    }

    /**
     * Lets the owner seed or clear the de-duplication key; any value set here suppresses the next
     * detection of that same value.
     */
    public void setLastDetectedBarcodeValue(String lastDetectedBarcodeValue)
    {
        this.mLastDetectedBarcodeValue = lastDetectedBarcodeValue;
    }

    /**
     * Hidden mode (hideOverlay with permission) keeps the preview transparent and stops the camera
     * after 2 s with the button animation or 4 s without, unless a visible start cleared
     * hiddenCamera first. An already running camera only gets these visual updates.
     */
    public void startCamera(boolean hideOverlay, boolean qrAnimation, QRScanCall.CodeType codeType, int[] codeFormats)
    {

        this.hiddenCamera = hideOverlay;
        this.withQrButtonAnimation = qrAnimation;
        if (hideOverlay && hasCameraPermission) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(slidingColor);
                flCameraPreview.setAlpha(0f);
            });
            colorRoundedQR(true);
            Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(false);

            int hideTime = withQrButtonAnimation ? 2000 : 4000;
            new Handler().postDelayed(() -> {
                if (hiddenCamera) {
                    stopCamera();
                }
            }, hideTime);
        } else {
            if (withQrButtonAnimation) {
                colorRoundedQR(true);
            }

            Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(true);
        }

        if (cameraStarted) {
            return;
        }

        updateCurrentLocation();

        if (hasCameraPermission) {
            createCameraSourceBack(codeType, codeFormats);
            // Clearing the key lets the first code after a fresh start be handled even if it
            // matches the last one.
            mLastDetectedBarcodeValue = "";
            if (mActivity instanceof SlitteActivity) {
                if (mParentView.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
                }
            }
            mPreview.setVisibility(View.VISIBLE);
            cameraStarted = true;
            if (!hiddenCamera) {
                blackGradient.setVisibility(View.VISIBLE);
            }
        } else if (!cameraPermissionAsked) {
            // Hidden mode never shows a permission dialog: it starts only if the permission is
            // already granted and otherwise gives up quietly.
            if (hideOverlay) {
                if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    hasCameraPermission = true;
                    // The recursive call sees hasCameraPermission true and cameraStarted still
                    // false, so it goes straight to building the source.
                    startCamera(hiddenCamera, withQrButtonAnimation, codeType, codeFormats);
                    return;
                } else {
                    return;
                }
            }
            PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<PermissionManager.PermissionStatus>()
            {
                @Override
                public void callback(PermissionManager.PermissionStatus status)
                {
                    // ASKED means a request is still pending; the same callback is expected again
                    // with the final status.
                    if (status == PermissionManager.PermissionStatus.ASKED) {
                        return;
                    }

                    cameraPermissionAsked = true;
                    if (status == PermissionManager.PermissionStatus.GRANTED) {
                        hasCameraPermission = true;
                        setHasPermission();

                        createCameraSourceBack(codeType, codeFormats);
                        mLastDetectedBarcodeValue = "";
                        if (mActivity instanceof SlitteActivity) {
                            ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
                        }
                        mPreview.setVisibility(View.VISIBLE);
                        cameraStarted = true;
                        if (!hiddenCamera) {
                            blackGradient.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // On denial the same callback is registered again with PermissionManager
                        // after 400 ms, and the no-permission view is shown.
                        hasCameraPermission = false;
                        setHasPermission();
                        IValueCallback thisCallback = this;
                        Handler h = new Handler();
                        h.postDelayed(() -> PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.PHOTO, thisCallback), 400);
                    }

                }
            });

        }
    }

    public FrameLayout getFlCameraPreview()
    {
        return flCameraPreview;
    }

    /**
     * Tints the handle card on the main thread. Grey is the dark-mode grey when slidingGreyColor
     * equals it, otherwise the light grey. The default colour is applied only while the camera is
     * stopped and permission is held; the non-default red is always applied.
     */
    private void colorRoundedQR(boolean default_color)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            int qrGray = slidingGreyColor;
            if (qrGray != ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_dark_mode)) {
                qrGray = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_inactive_light_mode);
            }
            int qrDefault = qrGray;
            if (!default_color) {
                qrDefault = ContextCompat.getColor(mActivity, R.color.badge_red);
            }
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.search_medium);
            drawable.mutate();
            drawable.setColorFilter(qrDefault, PorterDuff.Mode.SRC_ATOP);
            if (default_color) {
                if (!cameraStarted && hasCameraPermission) {
                    cvHandle.setCardBackgroundColor(qrDefault);
                }
            } else {
                cvHandle.setCardBackgroundColor(qrDefault);
            }
        });
    }

    /**
     * Stops the camera and also clears the activity's scanner callback.
     */
    public void stopCamera()
    {
        stopCamera(true);
    }

    /**
     * Runs on the UI thread and needs permission and a running camera. When resumed in permanent
     * mode with a collapsed panel, the camera keeps running with the dash loop, unless the
     * orientation changed or the other scanner dialog is active.
     */
    public void stopCamera(boolean clearCallback)
    {
        try {
            mActivity.runOnUiThread(() -> {
                colorRoundedQR(true);
                Objects.requireNonNull(SlitteActivity.getInstance()).colorQrHeadButton(true);
                if (!hasCameraPermission) {
                    return;
                }

                if (!cameraStarted) {
                    return;
                }
                if (((AppCompatActivity) mActivity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    if (scannerMode == ScannerMode.PERMANENT && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        startDashAnimation();
                        if (!orientationChanged && !TransparencyBarcodeScannerDialog.getInstance().isCameraStarted()) {
                            return;
                        }
                        orientationChanged = false;
                    } else {
                        stopDashAnimation();
                    }
                } else {
                    // When not resumed, forceReset makes the resets fired by these cancels jump
                    // straight to 0 with no animation.
                    forceReset = true;
                    stopDashAnimation();
                    leftAnimation.cancel();
                    rightAnimation.cancel();
                    firstAnimation.cancel();
                }
                stopCameraSource();
                mPreview.setVisibility(View.INVISIBLE);
                if (mActivity instanceof SlitteActivity) {
                    ((SlitteActivity) mActivity).setShowSlidingQRScanner(false);
                    ((SlitteActivity) mActivity).setShowSlidingQRScannerGyro(false);
                    if (clearCallback) {
                        ((SlitteActivity) mActivity).clearQRScannerCallback();
                    }

                }
                // All run flags are cleared so the next startCamera builds a new source and hidden
                // mode or flash does not carry over.
                cameraStarted = false;
                blackGradient.setVisibility(View.INVISIBLE);
                cameraStarted = false;
                hiddenCamera = false;
                mIsFlashActive = false;
                withQrButtonAnimation = false;
            });
            // Runs outside the UI runnable and puts the toggle back on the saved mode, dropping an
            // unsaved FLASH or ZOOM choice.
            int savedScannerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0);
            toggleSwitch.setCheckedPosition(savedScannerMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The owner passes this listener to its ScaleGestureDetector to get pinch zoom over the
     * preview.
     */
    public ScaleGestureDetector.SimpleOnScaleGestureListener getScaleGestureListener()
    {
        return mScaleGestureListener;
    }

    /**
     * Null when no camera runs, which disables pinch zoom; a source that reports no zoom counts as
     * 0.
     */
    private Integer getCurrentZoom()
    {
        if (mCameraSource == null) {
            return null;
        }

        Integer zoom = mCameraSource.getZoom();
        if (zoom == null) {
            zoom = 0;
        }

        return zoom;
    }

    /**
     * Zoom steps per percent of pinch: maxZoom/100, so a maximum of 60 gives 0.6. An unknown
     * maximum gives 0, so pinching does nothing, and a maximum of 0 is treated as 1, giving 0.01.
     */
    private Float getZoomFactor()
    {
        if (mCameraSource == null) {
            return null;
        }
        Integer maxZoom = mCameraSource.getMaxZoom();
        if (maxZoom == null) {
            return 0f;
        }

        if (maxZoom == 0) {
            maxZoom = 1;
        }

        return maxZoom / 100F;
    }

    private void setZoom(int val)
    {
        if (mCameraSource == null) {
            return;
        }
        // Sweeps over 500 ms from 0 up when the target is 50, otherwise from 50 toward the target.
        // For example setZoom(0) sweeps 50 to 0 and a pinch to 37 sweeps 50 to 37.
        ValueAnimator animator = ValueAnimator.ofInt(val == 50 ? 0 : 50, val);
        animator.setDuration(500);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (int)animation.getAnimatedValue();

                if (mCameraSource != null) {
                    mCameraSource.seekBarZoom(value);
                }

            }
        });
        animator.start();
    }

    public QRScanCall.CodeType getLastCodeType()
    {
        return lastCodeType;
    }

    public int[] getLastCodeFormats()
    {
        return lastCodeFormats;
    }

    /**
     * Looks up a code at the URL from a string resource plus the code, after cancelling every
     * earlier lookup on the shared client. Responses without a body are dropped without calling
     * the callback.
     */
    private void checkCode(String code, HttpCallback callback)
    {
        mChaynsCodeClient.dispatcher().cancelAll();
        String url = mActivity.getResources().getString(R.string.chayns_codes_url_release) + code;
        Request request = new Request.Builder()
                                  .url(url)
                                  .header("User-Agent", SlitteApp.Companion.getUserAgent())
                                  .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                                  .header("Accept", "application/json")
                                  .header("Content-Type", "application/json")
                                  .header("Connection", "Keep-Alive")
                                  .header("Keep-Alive", "timeout=" + 10)
                                  .build();
        mChaynsCodeClient.newCall(request).enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.d(TAG, e, "code request failed");
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response resp)
            {
                if (resp.body() == null) {
                    Log.d(TAG, "code response is null");
                    return;
                }
                callback.onResponse(resp);
            }
        });
    }

    /**
     * Values are written to preferences and equal each mode's ordinal, which getScannerMode relies
     * on when it reads them back with values()[n].
     */
    public enum ScannerMode
    {
        NORMAL(0), PERMANENT(1), FLASH(2), ZOOM(3);

        private final int value;

        ScannerMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Numeric code types compared with the parsed code's type field; only SITE and TAPP get their
     * own routing and tracking, and every other value goes to the activity as a raw result.
     */
    public enum ChaynsCodeType
    {
        BLANK(0),
        SITE(1),
        TAPP(2),
        URL(3),
        REQUEST(4),
        PERSON(5),
        SHOP(6),
        FIXEDTRANSACTION(7),
        SHOPORTRANSACTION(8),
        SENDMONEYTOLOCATION(9),
        REMOTELOCK(10),
        DIALOGIFRAME(11),
        DIALOGIFRAMEWITHTAPPFALLBACK(12),
        BLANKORDER(100),
        SALESPLATFORMBLANKARTICLE(101);

        private final int value;

        ChaynsCodeType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
