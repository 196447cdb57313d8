package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.hardware.SensorEventListener
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.colors.ColorManager.MODE
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import java.lang.ref.WeakReference

/**
 * Main activity holding the start logo, first image, bottom navigation and sliding QR scanner
 * panel, and coordinating their animations.
 */
public class SlitteActivity : BaseFragmentActivity(),
    BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener,
    KeyboardHeightObserver {

    private var isLandscape = false
    private var processIntentAsync = false

    private var locationColorMode: MODE = MODE.LIGHT

    private var navigationManager: BaseNavigationManager? = null

    private var llDrawView: LinearLayout? = null

    internal var rlBottomNavigationViewContainer: RelativeLayout? = null
    private var rlFragmentContainer: RelativeLayout? = null
    internal var rlTempBackground: RelativeLayout? = null
    internal var rlChaynsContent: RelativeLayout? = null

    private var ivChaynsLogo: ImageView? = null

    var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var topQRContent: View? = null
    private var vTouchDrag: View? = null
    private var fakeHandleContainer: LinearLayout? = null

    private var isFirstLogoShown = false
    internal var isFirstImageShown = false

    private fun clearWebView(webView: WebView) {

        // The parent is captured first because removeView later detaches the view, after which
        // webView.parent no longer points to it.
        val originalWebViewParent = webView.parent

        val webViewParent: ViewGroup?
        if (originalWebViewParent !is ViewGroup) {
            webViewParent = null
        } else {
            webViewParent = originalWebViewParent
        }

        // Loading a blank page before stopLoading replaces the current page, so its content stops
        // running before timers are paused and the view is destroyed.
        webView.loadUrl("about:blank")

        webView.stopLoading()

        if (webView.handler != null) {
            webView.handler.removeCallbacksAndMessages(null)
        }

        webView.onPause()
        webView.destroyDrawingCache()
        webView.removeAllViews()

        webView.pauseTimers()

        webViewParent?.removeView(webView)

        webView.webChromeClient = null
        webView.webViewClient = null
        webView.tag = null

        webView.clearHistory()
        // The WebView must already be detached from its parent before destroy(), so the removeView
        // above has to stay ahead of this call.
        webView.destroy()
    }

    private fun onWentToBackground() {
        Log.v(TAG, "onWentToBackground")

        // The navigation manager is told about the background switch before the background task
        // starts.
        navigationManager?.onBackground()

        // The thread pool executor lets this task run in parallel with other AsyncTasks rather
        // than queueing behind them on the serial default executor.
        WentToBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Animate the main layout from the bottom (for the sliding panel)
     */
    private fun animateMainLayoutPosition() {

        // The offset is a 56 dp bar plus 30.5 dp, and each part is truncated separately. At
        // density 2 this is 112 + 61 = 173 px; at density 1.5 it is 84 + 45 = 129 px.
        val mNavigationBarHeight = (56.0f * (resources.displayMetrics.density)).toInt()
        val qrOffset = 30.5.toFloat() * (resources.displayMetrics
            .density)

        val animationHeight = mNavigationBarHeight + qrOffset.toInt()
        var objectAnimatorNavigation: ObjectAnimator? = null
        var objectAnimatorSlider: ObjectAnimator? = null

        if (rlBottomNavigationViewContainer != null) {
            objectAnimatorNavigation = ObjectAnimator.ofFloat(
                rlBottomNavigationViewContainer,
                "translationY",
                animationHeight.toFloat(),
                0f
            )

            objectAnimatorNavigation?.addListener(
                SlidingPanelAnimatorListener(
                    rlBottomNavigationViewContainer!!,
                    this@SlitteActivity,
                    objectAnimatorNavigation!!, animationHeight, 500
                )
            )

            objectAnimatorNavigation?.duration = 500
        }

        if (slidingQRScannerLayout != null) {
            objectAnimatorSlider = ObjectAnimator.ofFloat(
                slidingQRScannerLayout,
                "translationY",
                animationHeight.toFloat(),
                0f
            )

            objectAnimatorNavigation?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    if (slidingQRScannerLayout != null) {
                        slidingQRScannerLayout!!.alpha = 1f
                    }
                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })

            objectAnimatorSlider?.duration = 500
        }

        // The animators are started on the UI thread; both slide up from animationHeight to 0 over
        // 500 ms.
        runOnUI(MainLayoutRunnable(this, objectAnimatorNavigation, objectAnimatorSlider))
    }

    fun setFragmentContainerMargin(percent: Float) {

        val parameter: RelativeLayout.LayoutParams?

        var layoutParams = rlFragmentContainer?.layoutParams

        val parameterFragment: RelativeLayout.LayoutParams?

        if (layoutParams is RelativeLayout.LayoutParams) {
            parameterFragment = layoutParams
        } else {
            parameterFragment = null
        }

        parameter = parameterFragment

        // Both margins are read from the same dimension resource.
        val bottomNavMargin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()
        val fragmentMargin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()

        var parameterChaynsContent: RelativeLayout.LayoutParams? = null

        if (rlChaynsContent != null) {
            layoutParams = rlChaynsContent?.layoutParams
            val relativeLayoutParams: RelativeLayout.LayoutParams?
            if (layoutParams is RelativeLayout.LayoutParams) {
                relativeLayoutParams = layoutParams
            } else {
                relativeLayoutParams = null
            }

            parameterChaynsContent = relativeLayoutParams
        }

        // Bottom margins are applied only when the panel is at least 95 % open and the sliding
        // scanner is enabled; in every other case they are reset to 0.
        if (percent < 0.95f || SlitteApp.isEnableSlidingQrScanner() != true) {
            parameter?.bottomMargin = 0

            if (parameterChaynsContent != null) {
                parameterChaynsContent.bottomMargin = 0
            }
        } else {
            parameter?.bottomMargin = bottomNavMargin

            if (parameterChaynsContent != null) {
                parameterChaynsContent.bottomMargin = fragmentMargin
            }
        }

        // The params are assigned back to the view so the changed margin causes a new layout pass.
        if (rlFragmentContainer != null) {
            rlFragmentContainer?.layoutParams = parameter
        }

        if (parameterChaynsContent != null && rlChaynsContent != null) {
            rlChaynsContent?.layoutParams = parameterChaynsContent
        }
    }

    private fun setDragView() {

        val size = Point()

        val parameterDrag =
            if (vTouchDrag?.layoutParams is RelativeLayout.LayoutParams) {
                vTouchDrag?.layoutParams as RelativeLayout.LayoutParams
            } else {
                null
            }

        val parameterTopQRContent =
            if (topQRContent?.layoutParams is RelativeLayout.LayoutParams) {
                topQRContent?.layoutParams as RelativeLayout.LayoutParams
            } else {
                null
            }

        val width: Float

        val qrScannerWidthTablet = resources.getDimension(R.dimen.qrscanner_width_tablet).toInt()

        // Get the width and height of the display
        windowManager.defaultDisplay?.getSize(size)

        val widthNew: Int
        val heightNew: Int

        // Check landscape mode
        if (!isLandscape && size.x <= size.y) {
            // In portrait widthNew is the long side and heightNew the short side; otherwise it is
            // the reverse. For 1080x2340 in portrait, widthNew is 2340 and heightNew is 1080, and
            // in landscape widthNew is 1080 and heightNew is 2340.
            widthNew = Math.max(size.y, size.x)
            heightNew = Math.min(size.x, size.y)
        } else {
            widthNew = Math.min(size.y, size.x)
            heightNew = Math.max(size.x, size.y)
        }

        val height: Float

        // Mobile device in portrait mode with a narrow display
        val check1 = !SlitteApp.isTablet && !isLandscape && size.x <= size.y
        val check2 = heightNew <= qrScannerWidthTablet

        // Only when it is a mobile device in portrait mode the no real full screen size is taken
        if (check1 && check2) {
            // The phone portrait panel is not square: it is as wide as the short side and half the
            // long side tall. For 1080x2340 the result is 1080 wide and 1170 tall.
            width = heightNew.toFloat()
            height = 1f * widthNew / 2f
        }
        // Tablets and landscape layouts
        else {
            val percentageWidth: Float = 3f / 4f * widthNew

            if (percentageWidth > qrScannerWidthTablet ||
                heightNew > qrScannerWidthTablet
            ) {
                // The panel is square and capped at the tablet dimension. With 1080x2340 landscape
                // and a 600 px dimension, 3/4 of 1080 is 810, so the side becomes 600.
                width = Math.min(
                    qrScannerWidthTablet.toFloat(),
                    3f / 4f * widthNew
                )
                height = width
            } else {
                width = 3f / 4f * widthNew
                height = width

            }
        }

        parameterTopQRContent?.width = width.toInt()

        // -1 is MATCH_PARENT, so only the height is computed here.
        val params = SlidingUpPanelLayout.LayoutParams(-1, height.toInt())

        if (SlitteApp.isEnableSlidingQrScanner() == true) {
            fakeHandleContainer?.visibility = View.VISIBLE
        } else {
            fakeHandleContainer?.visibility = View.GONE
        }

        // The system display density gives a 30 dp tall drag area 40 dp below the top, for example
        // 60 px and 80 px at density 2.
        parameterDrag?.height = (30 * Resources.getSystem().displayMetrics.density).toInt()

        parameterDrag?.topMargin = (40 * Resources.getSystem().displayMetrics.density).toInt()
        llDrawView?.layoutParams = params
    }

    fun hideChaynsLogo() {
        if (ivChaynsLogo != null && ivChaynsLogo?.visibility != View.GONE) {
            ivChaynsLogo?.visibility = View.GONE
        }

        // The flag is cleared before posting, so repeated calls hide the start icons only once.
        // The first image is still faded on every call while its own flag is set.
        if (isFirstLogoShown) {
            isFirstLogoShown = false

            val firstRelChaynsIconContentLayoutCenter =
                findViewById<ImageView>(R.id.tempIconCenter)

            val firstRelChaynsIconContentLayoutBottom =
                findViewById<ImageView>(R.id.tempIconBottom)

            runOnUiThread(
                HideLogoRunnable(
                    firstRelChaynsIconContentLayoutCenter,
                    firstRelChaynsIconContentLayoutBottom
                )
            )
        }

        hideFirstImage()

        SlitteApp.setActivityRotation(this)

        // Logo hiding marks the end of asynchronous intent processing.
        processIntentAsync = false
    }

    fun setToolbarBackgroundColor(close: Boolean) {
        // Both overloads pass false as the second argument, and this one uses this activity as the
        // target.
        setToolbarBackgroundColor(close, false, this)
    }

    fun setToolbarBackgroundColor(close: Boolean, activity: Activity) {
        setToolbarBackgroundColor(close, false, activity)
    }

    private fun hideFirstImage() {
        if (isFirstImageShown && rlTempBackground != null) {
            // If it is not the chayns app the fading stuff can be ignored
            if (SlitteApp.isChaynsApp) {
                var isDark = false

                if (SlitteApp.isChaynsApp) {
                    // Dark is chosen if either the system dark mode or the location colour mode is
                    // dark.
                    isDark =
                            SlitteApp.isDarkModeOn(instance) || locationColorMode === MODE.DARK

                    if (!isDark) {
                        isDark = if (SlitteApp.isChaynsApp) {
                            false
                        } else {
                            ColorManager.getINSTANCE().mode === MODE.DARK
                        }
                    }
                }

                val barColor: Int = if (isDark) {
                    ContextCompat.getColor(this, R.color.fragment_background_dark_mode)
                } else {
                    ContextCompat.getColor(this, R.color.fragment_background_light_mode)
                }

                // Color animation
                val colorAnimationBackground = ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    Color.TRANSPARENT,
                    barColor
                )

                colorAnimationBackground.duration = 300L

                colorAnimationBackground.addUpdateListener(
                    ColorUpdateListener(this)
                )

                val layoutClickable: LinearLayout? =
                    findViewById(R.id.ll_clickable)

                val layoutPanelContainer: RelativeLayout? =
                    findViewById(R.id.rlPanelContainer)

                // The panel container fades in from alpha 0 to 1. Its listeners are attached only
                // when the container is found, but the animator is started in either case.
                val animatorPanel: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

                if (layoutPanelContainer != null) {
                    animatorPanel.duration = 300
                    animatorPanel.addUpdateListener(
                        FadeUpdateListener(
                            layoutPanelContainer, this,
                            animatorPanel, 300L, layoutClickable
                        )
                    )
                    animatorPanel.addListener(
                        FadeAnimatorListener(
                            this, animatorPanel, 300L,
                            layoutClickable
                        )
                    )
                }

                colorAnimationBackground.start()
                animatorPanel.start()
            }

            val backgroundFragment = findViewById<View?>(R.id.tempBackground)
            // The first image should fade out
            val firstImageOut: Animation
            firstImageOut = AnimationUtils.loadAnimation(this@SlitteActivity, R.anim.fade_out)

            firstImageOut.duration = 300
            firstImageOut.setAnimationListener(
                FadeOutAnimationListener(this@SlitteActivity)
            )

            runOnUI(object : Runnable {
                override fun run() {
                    backgroundFragment?.startAnimation(
                        firstImageOut
                    )

                    // The flag is cleared on the UI thread at the same moment the fade starts.
                    isFirstImageShown = false
                }
            })
        }
    }

}

class HideLogoRunnable(
    private val firstRelChaynsIconContentLayoutCenter: ImageView?,
    private val firstRelChaynsIconContentLayoutBottom: ImageView?
) : Runnable {

    override fun run() {
        // clearAnimation stops any running start animation so it does not keep drawing the hidden
        // icon.
        firstRelChaynsIconContentLayoutCenter?.visibility = View.GONE
        firstRelChaynsIconContentLayoutCenter?.clearAnimation()

        firstRelChaynsIconContentLayoutBottom?.visibility = View.GONE
        firstRelChaynsIconContentLayoutBottom?.clearAnimation()
    }

}

class ColorUpdateListener(activity: SlitteActivity) : ValueAnimator.AnimatorUpdateListener {
    /**
     * A weak reference keeps a running animator from holding the activity alive. The view is
     * looked up again on every frame.
     */
    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.get() != null) {
            val color = valueAnimator.animatedValue as Int
            val navigationBar = activity.get()?.findViewById<View>(R.id.navigationLine)
            navigationBar?.setBackgroundColor(color)
        }
    }

}

class FadeUpdateListener(
    private var panelContainer: RelativeLayout,
    activity: SlitteActivity,
    private var animatorPanel: ValueAnimator?,
    private var duration: Long,
    private var layoutClickable: LinearLayout?
) : ValueAnimator.AnimatorUpdateListener {

    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.get() != null) {
            val alpha = valueAnimator.animatedValue as Float
            panelContainer.alpha = alpha
        }
    }

}

class FadeAnimatorListener(
    activity: SlitteActivity,
    private var animator: ValueAnimator?,
    private var duration: Long,
    private var layoutClickable: LinearLayout?
) : Animator.AnimatorListener {

    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        if (animator != null && activity.get() != null) {
            if (animator?.isStarted == true) {
                animator?.cancel()
            }

            // The clickable layout is made visible once; the reference is then dropped so later
            // end events leave it alone.
            if (layoutClickable != null && layoutClickable?.visibility != View.VISIBLE) {
                layoutClickable?.visibility = View.VISIBLE
                layoutClickable = null
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

}

class FadeOutAnimationListener(activity: SlitteActivity) : Animation.AnimationListener {
    private val activity = WeakReference<SlitteActivity>(activity)

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // Clearing the drawable releases the start image after the fade, and GONE removes the view
        // from layout.
        val background = activity.get()?.findViewById<ImageView>(R.id.tempBackground)
        background?.visibility = View.GONE
        background?.setImageDrawable(null)
        background?.clearAnimation()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

}

class MainLayoutRunnable(
    activity: SlitteActivity,
    animatorNavigation: ObjectAnimator?,
    animatorSlider: ObjectAnimator?
) : Runnable {
    private val animatorSlider = WeakReference<ObjectAnimator?>(animatorSlider)
    private val animatorNavigation = WeakReference<ObjectAnimator?>(animatorNavigation)
    private val activity = WeakReference<Activity?>(activity)

    override fun run() {
        if (activity.get() != null) {
            // Cancelling before start restarts a running animation from its first value instead of
            // stacking a second run.
            if (animatorNavigation.get() != null) {
                animatorNavigation.get()?.cancel()
                animatorNavigation.get()?.start()
            }

            if (animatorSlider.get() != null) {
                animatorSlider.get()?.cancel()
                animatorSlider.get()?.start()
            }
        }
    }

}

class SlidingPanelAnimatorListener(
    containerView: ViewGroup,
    activity: SlitteActivity,
    animator: ObjectAnimator?,
    height: Int,
    duration: Long
) :
    Animator.AnimatorListener {

    private var containerView = WeakReference<ViewGroup?>(containerView)
    private var handler = WeakReference(Handler())
    private var activity = WeakReference<SlitteActivity?>(activity)
    private var animator = WeakReference(animator)
    private var height: Int = height
    private var duration = duration

    override fun onAnimationStart(animation: Animator) {
        if (containerView.get() != null) {
            // In the chayns app the content layout is shown instead of the container, but the
            // container is made visible in both cases.
            val view = if (SlitteApp.isChaynsApp) {
                activity.get()?.rlChaynsContent
            } else {
                containerView.get()
            }

            view?.visibility = View.VISIBLE

            containerView.get()?.visibility = View.VISIBLE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        // The check is delayed by a third of the duration; with 500 ms, integer division gives 166
        // ms.
        handler.get()?.postDelayed(SlidingPanelAnimatorRunnable(this), duration / 3)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    private class SlidingPanelAnimatorRunnable(slidingPanelAnimatorListener: SlidingPanelAnimatorListener) :
        Runnable {

        private val slidingPanelAnimatorListener: WeakReference<SlidingPanelAnimatorListener>

        init {
            this.slidingPanelAnimatorListener = WeakReference(slidingPanelAnimatorListener)
        }

        override fun run() {
            if (slidingPanelAnimatorListener.get()?.animator?.get() != null) {
                // Views are hidden only for a height of 0. Any other height leaves them visible
                // after the slide ends.
                if (slidingPanelAnimatorListener.get()?.height == 0) {
                    slidingPanelAnimatorListener.get()?.containerView?.get()?.visibility = View.GONE
                    slidingPanelAnimatorListener.get()?.activity?.get()?.rlChaynsContent?.visibility =
                        View.GONE

                    // When the panel is hidden, the fake handle is shown in its place, but only if
                    // the sliding QR scanner is enabled.
                    if (SlitteApp.isEnableSlidingQrScanner() == true) {
                        slidingPanelAnimatorListener.get()
                            ?.activity?.get()
                            ?.findViewById<LinearLayout>(R.id.ll_panel_fake_handle_container)
                            ?.visibility =
                            View.VISIBLE
                    }
                }
            }
        }

    }

}
