package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;

/**
 * A layout with a panel that slides up from its bottom edge: the QR scanner. Its last child is
 * the panel, an optional first child is the content below. Collapsed, only the panel's handle
 * shows; expanded, the whole panel; in the search state the panel covers the whole layout;
 * hidden, nothing of it. The panel follows a drag on its drag view and snaps to the nearest
 * state on release; expanding starts the scanner's camera and collapsing stops it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        SEARCH,
        HIDDEN,
        DRAGGING
    }

    private static final int ANIMATION_DURATION = 300;
    /** The handle and the drag strip below it (SlitteActivity puts it 40 dp below the top, 30 dp tall). */
    private static final int COLLAPSED_HEIGHT_DP = 70;

    private PanelState panelState = PanelState.COLLAPSED;
    private PanelState lastStableState = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded, above 1 toward the search state, below 0 toward hidden. */
    private float slideOffset = 0f;
    private View slideableView;
    private View mainView;
    private View dragView;
    private boolean touchEnabled = true;
    private QRScannerSlidingDialog qrScannerDialog;
    private ValueAnimator slideAnimator;
    private int collapsedHeight;
    private Integer marginBottom;
    private float dragStartY;
    private float dragStartOffset;
    private boolean dragging;
    private long scannerBounceInterval;
    private final Handler bounceHandler = new Handler(Looper.getMainLooper());
    private final Runnable bounceRunnable = new Runnable() {
        @Override
        public void run() {
            if (scannerBounceInterval <= 0) {
                return;
            }
            if (panelState == PanelState.COLLAPSED && slideableView != null && isShown()) {
                float bounce = -collapsedHeight / 2f;
                slideableView.animate().translationYBy(bounce).setDuration(150)
                        .withEndAction(() -> slideableView.animate().translationYBy(-bounce).setDuration(150).start())
                        .start();
            }
            bounceHandler.postDelayed(this, scannerBounceInterval);
        }
    };

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        collapsedHeight = (int) (COLLAPSED_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    //region Layout
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        slideableView = getChildAt(count - 1);
        mainView = count > 1 ? getChildAt(0) : null;
        if (getContext() instanceof Activity) {
            View vDrag = slideableView.findViewById(R.id.vTouchDrag);
            qrScannerDialog = new QRScannerSlidingDialog((Activity) getContext(), slideableView, this, vDrag != null ? vDrag : slideableView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (marginBottom == null && getLayoutParams() instanceof MarginLayoutParams) {
            marginBottom = ((MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        if (scannerBounceInterval > 0) {
            bounceHandler.removeCallbacks(bounceRunnable);
            bounceHandler.postDelayed(bounceRunnable, scannerBounceInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        bounceHandler.removeCallbacks(bounceRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            int childHeightSpec;
            if (child == slideableView && lp.height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (lp.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.leftMargin;
            int childWidth = child.getMeasuredWidth();
            if (lp.width != LayoutParams.MATCH_PARENT) {
                left = (getWidth() - childWidth) / 2;
            }
            int top = child == slideableView ? computePanelTop(slideOffset) : lp.topMargin;
            child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
        }
    }

    /** Top of the panel for an offset (see [slideOffset]). */
    private int computePanelTop(float offset) {
        int height = getMeasuredHeight();
        int panelHeight = slideableView != null ? slideableView.getMeasuredHeight() : 0;
        int collapsedTop = height - collapsedHeight;
        int expandedTop = height - panelHeight;
        if (offset <= 1f) {
            if (offset < 0f) {
                // toward hidden: the handle slides out below the edge
                return (int) (collapsedTop - offset * collapsedHeight);
            }
            return (int) (collapsedTop + (expandedTop - collapsedTop) * offset);
        }
        // toward the search state: the panel rises to the top of the layout
        float extra = Math.min(offset - 1f, 1f);
        return (int) (expandedTop + (0 - expandedTop) * extra);
    }

    private float offsetForState(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case SEARCH:
                return 2f;
            case HIDDEN:
                return -1f;
            default:
                return 0f;
        }
    }
    //endregion

    //region State
    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        if (slideableView == null) {
            panelState = state;
            lastStableState = state;
            return;
        }
        if (state != PanelState.HIDDEN && getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        animateTo(state);
    }

    public boolean isPanelExpanded() {
        return panelState == PanelState.EXPANDED || panelState == PanelState.SEARCH;
    }

    /** Toggles the panel: collapsed opens, open collapses. Used by the handle's click. */
    public void handleClick() {
        if (!touchEnabled) {
            return;
        }
        if (panelState == PanelState.COLLAPSED) {
            setPanelState(PanelState.EXPANDED);
        } else if (panelState == PanelState.EXPANDED || panelState == PanelState.SEARCH) {
            setPanelState(PanelState.COLLAPSED);
        }
    }

    /**
     * Opens the scanner by the phone's tilt: with [expand] the panel opens and the camera starts,
     * without it the camera only scans hidden behind the collapsed panel.
     */
    public void startQRCameraGyro(boolean expand) {
        if (qrScannerDialog == null) {
            return;
        }
        if (expand) {
            setPanelState(PanelState.EXPANDED);
        } else {
            qrScannerDialog.startCamera(true, true);
        }
    }

    private void animateTo(final PanelState target) {
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        final float from = slideOffset;
        final float to = offsetForState(target);
        // a hidden panel (closed, gone) comes back in place: there is nothing on screen to slide
        if (from == to || getMeasuredHeight() == 0 || lastStableState == PanelState.HIDDEN) {
            setSlideOffset(to);
            onStateReached(target);
            return;
        }
        panelState = PanelState.DRAGGING;
        slideAnimator = ValueAnimator.ofFloat(from, to);
        slideAnimator.setDuration(ANIMATION_DURATION);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(animation -> setSlideOffset((float) animation.getAnimatedValue()));
        slideAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!canceled) {
                    onStateReached(target);
                }
            }
        });
        slideAnimator.start();
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        if (slideableView != null) {
            int top = computePanelTop(offset);
            slideableView.offsetTopAndBottom(top - slideableView.getTop());
        }
        if (qrScannerDialog != null) {
            qrScannerDialog.setMainAlpha(Math.max(offset, 0f));
        }
        invalidate();
    }

    private void onStateReached(PanelState state) {
        PanelState previous = lastStableState;
        panelState = state;
        lastStableState = state;
        if (slideableView != null) {
            slideableView.setVisibility(state == PanelState.HIDDEN ? INVISIBLE : VISIBLE);
        }
        if (qrScannerDialog == null || previous == state) {
            return;
        }
        boolean wasOpen = previous == PanelState.EXPANDED || previous == PanelState.SEARCH;
        boolean isOpen = state == PanelState.EXPANDED || state == PanelState.SEARCH;
        if (isOpen && !wasOpen) {
            // the code type the last scan call asked for (as the activity restarts it after a rotation)
            qrScannerDialog.startCamera(false, false, qrScannerDialog.getLastCodeType(), qrScannerDialog.getLastCodeFormats());
        } else if (!isOpen && wasOpen) {
            qrScannerDialog.stopCamera();
        }
    }
    //endregion

    //region Touch
    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled || slideableView == null || panelState == PanelState.HIDDEN) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                dragStartY = ev.getY();
                dragStartOffset = slideOffset;
                return false;
            case MotionEvent.ACTION_MOVE:
                int slop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getY() - dragStartY) > slop && isOnDragView(ev, dragStartY)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled || slideableView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = ev.getY();
                dragStartOffset = slideOffset;
                return isOnDragView(ev, ev.getY());
            case MotionEvent.ACTION_MOVE: {
                dragging = true;
                if (slideAnimator != null) {
                    slideAnimator.cancel();
                }
                panelState = PanelState.DRAGGING;
                float range = Math.max(slideableView.getMeasuredHeight() - collapsedHeight, 1);
                float offset = dragStartOffset + (dragStartY - ev.getY()) / range;
                setSlideOffset(Math.max(0f, Math.min(offset, 2f)));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    PanelState target;
                    if (slideOffset > 1.5f) {
                        target = PanelState.SEARCH;
                    } else if (slideOffset > 0.5f) {
                        target = PanelState.EXPANDED;
                    } else {
                        target = PanelState.COLLAPSED;
                    }
                    lastStableState = lastStableState == PanelState.DRAGGING ? PanelState.COLLAPSED : lastStableState;
                    animateTo(target);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isOnDragView(MotionEvent ev, float y) {
        View view = dragView != null ? dragView : slideableView;
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(parentLocation);
        float screenX = parentLocation[0] + ev.getX();
        float screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }
    //endregion

    //region Scanner
    public QRScannerSlidingDialog getQrScannerDialog() {
        return qrScannerDialog;
    }

    /** The bottom margin the layout had in its parent before the keyboard moved it. */
    public int getMarginBottom() {
        if (marginBottom == null && getLayoutParams() instanceof MarginLayoutParams) {
            marginBottom = ((MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return marginBottom != null ? marginBottom : 0;
    }

    public void setSlidingColor(int slidingColor, int greyColor, ColorManager.MODE mode, Callback<Void> callback) {
        if (qrScannerDialog != null) {
            qrScannerDialog.setSlidingColor(slidingColor, greyColor, mode, callback);
        } else if (callback != null) {
            callback.callback(null);
        }
    }

    /** Lets the collapsed panel bounce every [interval] ms as a hint; 0 or less stops it. */
    public void setScannerBounceInterval(long interval) {
        scannerBounceInterval = interval;
        bounceHandler.removeCallbacks(bounceRunnable);
        if (interval > 0) {
            bounceHandler.postDelayed(bounceRunnable, interval);
        }
    }

    public void onPause() {
        if (qrScannerDialog != null) {
            qrScannerDialog.onPause();
        }
    }

    public void onResume() {
        if (qrScannerDialog != null) {
            qrScannerDialog.onResume();
        }
    }
    //endregion

    //region LayoutParams
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
    //endregion
}
