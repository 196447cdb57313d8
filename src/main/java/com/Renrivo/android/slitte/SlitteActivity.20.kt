package com.Renrivo.android.slitte

import android.content.Intent
import android.hardware.SensorEventListener
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

class SlitteActivity :
        BaseFragmentActivity(),
        BaseNavigationManager.OnPageChanged,
        OnTappScrollInterface,
        BaseFragmentActivity.IActivityResult,
        NLevelAdapter.IActivityInfo,
        IChaynsWebView.AdContainerListener,
        SensorEventListener,
        KeyboardHeightObserver {


    private var tvHeader: TextView? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var headerLogo: ImageView? = null
    /**
     * JvmField exposes this as a plain field to Java callers, with no getter or setter.
     */
    @JvmField
    var isShowSlidingQRScanner: Boolean = false
    private var mMapCover: View? = null
    private var navigationManager: BaseNavigationManager? = null
    private var rlFragmentContainer: RelativeLayout? = null

    // sets whether the header or logo image is visible
    fun showHeaderLogo(show: Boolean, withAnimation: Boolean) {
        if (show) {
            val tabManager = TabManager.getINSTANCE()
            if (tabManager != null
                && tabManager.getCurrentTappId() == firstTappId
            ) {
                // A missing logo view counts as visible, so no fade-in is started for it.
                if ((headerLogo?.visibility ?: View.VISIBLE) != View.VISIBLE) {
                    headerLogo?.visibility = View.VISIBLE
                    val alphaAnimation = AlphaAnimation(0f, 1f)
                    alphaAnimation.duration = resources
                        .getInteger(R.integer.header_crossfade_duration)
                        .toLong()
                    headerLogo?.startAnimation(alphaAnimation)
                }

                setChaynsIconColor()

                // The header text's content description carries a tapp id as a decimal string;
                // with no header text or no description it counts as 0. The text is faded out only
                // when it belongs to the first tapp and an animation was requested.
                if ((tvHeader?.contentDescription?.toString()?.toInt() ?: 0) == firstTappId && withAnimation) {
                    // If the text is already gone or a fade has already started, it is cut to GONE
                    // at once so that a second fade never stacks on the first.
                    if (tvHeader?.visibility == View.GONE || tvHeader?.animation?.hasStarted() == true) {
                        tvHeader?.clearAnimation()
                        tvHeader?.visibility = View.GONE
                    } else {
                        val alphaAnimation = AlphaAnimation(1f, 0f)
                        alphaAnimation.setDuration(
                            resources.getInteger(R.integer.header_crossfade_duration).toLong()
                        )
                        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                // GONE is set only when the fade ends. Setting it earlier would
                                // hide the view before the fade could be seen.
                                tvHeader?.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation?) {}
                        })
                        tvHeader?.startAnimation(alphaAnimation)
                    }
                } else {
                    tvHeader?.visibility = View.GONE
                }
                // A width of 0 with weight 1 lets the logo fill the horizontal space the
                // LinearLayout has left. The height comes from logo_header_height.
                val params = LinearLayout.LayoutParams(
                    0,
                    resources.getDimension(R.dimen.logo_header_height).toInt(),
                    1f
                )
                headerLogo?.layoutParams = params
            } else {
                headerLogo?.visibility = View.GONE
                checkHeaderTextVisibility()
            }
        } else {
            // If there is no header text or no description, this falls back to firstTappId, so the
            // logo takes the fade-out path instead of vanishing at once.
            if ((tvHeader?.contentDescription?.toString()?.toInt() ?: firstTappId) != firstTappId) {
                headerLogo?.visibility = View.GONE
            } else if ((headerLogo?.visibility ?: View.GONE) != View.GONE &&
                headerLogo?.animation?.hasStarted() != true
            ) {
                val alphaAnimation = AlphaAnimation(1f, 0f)
                alphaAnimation.duration = resources
                    .getInteger(R.integer.header_crossfade_duration)
                    .toLong()
                alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        headerLogo?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                headerLogo?.startAnimation(alphaAnimation)
            } else {
                headerLogo?.clearAnimation()
                headerLogo?.visibility = View.GONE
            }
            checkHeaderTextVisibility()
        }
    }

    /**
     * When the location view is created and showing, only its web view is asked. Otherwise the
     * current fragment decides. The result is true only if the web view registered the
     * QR_CODE_ADVANCED callback.
     */
    fun isChaynsWebViewCallback(): Boolean {
        if (navigationManager?.isChaynsLocationFragmentCreated() == true && navigationManager
                ?.isShowLocation() == true
        ) {
            if (navigationManager?.getChaynsLocationFragment() != null) {
                val webView = navigationManager?.getChaynsLocationFragment()?.webView
                return webView?.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true
            }
        }
        if (navigationManager?.getCurrentFragment() is NewURLFragment) {
            val newURLFragment = navigationManager?.getCurrentFragment() as NewURLFragment
            val webView = newURLFragment.webView as ChaynsWebView
            return webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (navigationManager?.getCurrentFragment() is ChaynsLocationFragment) {
            val chaynsLocationFragment = navigationManager?.getCurrentFragment() as? ChaynsLocationFragment
            val webView = chaynsLocationFragment?.webView
            if (webView != null) {
                return webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            }
        }
        return false
    }

    fun sendQRScannerResult(data: Intent?) {
        if (slidingQRScannerLayout != null) {
            closeSlidingQRScanner()
            setCurrentGyroY(9f, 9f)
        }
        if (navigationManager?.isChaynsLocationFragmentCreated() == true && navigationManager
                ?.isShowLocation() == true
        ) {
            if (navigationManager?.getChaynsLocationFragment() != null) {
                val webView = navigationManager?.getChaynsLocationFragment()?.webView
                // A location web view without the advanced callback does not take the result
                // itself; the codes web view gets it instead.
                if (webView == null
                    || webView.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) != true
                ) {
                    runOnUiThread(SendQRScannerResult1(data))
                    return
                }
                // When there are no extras, or neither result key is present, the location web
                // view receives a null result.
                if (data?.extras == null ||
                    (!data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) && !data.hasExtra("INTENT_CC_ACTION_RESULT"))
                ) {
                    runOnUiThread(SendQRScannerResult2(webView))
                } else if (data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
                    val resultText = data.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
                    if (resultText != null) {
                        val location = (if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                            data.extras
                                ?.getSerializable(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
                        else
                            null)
                        runOnUiThread(SendQRScannerResult3(webView, resultText, location))
                        return
                    }
                }
                // A CC action result without a QR code text, or a null code text, ends here and
                // nothing is delivered.
                return
            }
        }
        // A null intent or a missing code text delivers nothing. Fragments other than the two
        // handled below get nothing either.
        if (data != null) {
            val webView: ChaynsWebView
            val resultText = data.extras?.getString(CameraActivity.INTENT_QR_CODE_RESULT)
            if (resultText != null) {
                val location = (if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                    data.extras?.getSerializable(QRScannerActivity.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
                else
                    null)
                when {
                    navigationManager?.getCurrentFragment() is NewURLFragment -> {
                        val newURLFragment = navigationManager?.getCurrentFragment() as NewURLFragment
                        webView = newURLFragment.webView as ChaynsWebView
                        if (webView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
                            runOnUiThread(SendQRScannerResult4(webView, resultText, location))
                        } else {
                            runOnUiThread(SendQRScannerResult5(data))
                        }
                    }
                    navigationManager?.getCurrentFragment() is ChaynsLocationFragment -> {
                        val chaynsLocationFragment = navigationManager?.getCurrentFragment() as? ChaynsLocationFragment
                        val fragmentWebView = chaynsLocationFragment?.webView

                        // A location fragment whose web view is not a ChaynsLocationWebView hands
                        // the intent to the codes web view.
                        if (fragmentWebView is ChaynsLocationWebView) {
                            if (fragmentWebView.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
                                runOnUiThread(SendQRScannerResult6(fragmentWebView, resultText, location))
                            } else {
                                runOnUiThread(Runnable { getChaynsCodesWebView()?.handleQRCodeResult(data) })
                            }
                        } else {
                            runOnUiThread(SendQRScannerResult7(data))
                        }
                    }
                }
            }
        }
    }

    /**
     * If the container's layout params are not RelativeLayout params, this returns before the
     * panel is collapsed.
     */
    fun showSlidingQRScanner() {
        val params = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
        val fragmentBottomMarginInfoCenter = resources
            .getDimension(R.dimen.fragment_bottom_margin_infocenter)
            .toInt()
        if (params == null) {
            return
        }
        runOnUiThread {
            // While the panel is collapsed, the container keeps a bottom margin of
            // fragment_bottom_margin_infocenter. hideSlidingQRScanner resets it to 0.
            params.bottomMargin = fragmentBottomMarginInfoCenter
            rlFragmentContainer?.layoutParams = params
            getSlidingQRScannerLayout()?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    fun hideSlidingQRScanner() {
        val params = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams

        // Unlike the show path, the panel is hidden and the map cover removed even when the margin
        // cannot be reset.
        runOnUiThread(Runnable {
            if (params != null) {
                params.bottomMargin = 0
                rlFragmentContainer?.layoutParams = params
            }
            getSlidingQRScannerLayout()?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            mMapCover?.visibility = View.GONE
        })
    }

    /**
     * The map cover's visibility always follows the flag.
     */
    fun setShowSlidingQRScanner(isShowSlidingQRScanner: Boolean) {
        this.isShowSlidingQRScanner = isShowSlidingQRScanner

        if (isShowSlidingQRScanner) {
            mMapCover?.visibility = View.VISIBLE
        } else {
            mMapCover?.visibility = View.GONE
        }
    }

    /**
     * Each of these runnables captures its target and result when it is created, so the delivery
     * posted to the UI thread uses those values and not later state.
     */
    private inner class SendQRScannerResult1 internal constructor(internal val data: Intent?) :
        Runnable {

        override fun run() {
            getChaynsCodesWebView()?.handleQRCodeResult(data)
        }
    }

    private inner class SendQRScannerResult2 internal constructor(internal val webView: ChaynsLocationWebView) :
        Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(null)
        }
    }

    private inner class SendQRScannerResult3 internal constructor(
        internal val webView: ChaynsLocationWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(resultText, location)
        }
    }


    private inner class SendQRScannerResult4 internal constructor(
        internal val webView: ChaynsWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.sendQRScannerResult(resultText, location)
        }
    }

    private inner class SendQRScannerResult5 internal constructor(internal val data: Intent?) :
        Runnable {
        override fun run() {
            val chaynsCodesWebView = getChaynsCodesWebView()
            chaynsCodesWebView?.handleQRCodeResult(data)
        }
    }

    private inner class SendQRScannerResult6 internal constructor(
        internal val webView: ChaynsLocationWebView,
        internal val resultText: String,
        internal val location: RequestGeoLocationCall.GeoLocation?
    ) : Runnable {
        override fun run() {
            webView.chaynsWebView?.sendQRScannerResult(resultText, location)
        }
    }

    private inner class SendQRScannerResult7 internal constructor(internal val data: Intent?) :
        Runnable {
        override fun run() {
            getChaynsCodesWebView()?.handleQRCodeResult(data)
        }
    }

    /**
     * These fields are static, so every instance of the activity shares them.
     */
    companion object {
        private var chaynsCodesWebView: ChaynsCodesWebView? = null
        private var firstTappId: Int = 0
        private var instance: SlitteActivity? = null
    }
}
