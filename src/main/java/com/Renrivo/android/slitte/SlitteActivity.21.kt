package com.Renrivo.android.slitte

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.qrscanner.QrBubbleService
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import kotlin.jvm.internal.Ref

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {
    internal var rlBottomNavigationViewContainer: RelativeLayout? = null
    internal var rlBottomNavigationView: RelativeLayout? = null
    private var rlFragmentContainer: RelativeLayout? = null


    private var oldActivityHeight = 0
    var isShowSlidingQRScanner: Boolean = false
    var isShowSlidingQRScannerGyro: Boolean = false
    private var permissions: ArrayList<String>? = null

    private var isScreenSmall = false
    private var currentGyroY: Float = 0.toFloat()
    private var currentGyroX: Float = 0.toFloat()
    private var openScannerWithShortcut = false
    private var qrScannerBounceInterval: Long = 0
    private var mQrScannerBounceTappId = -1

    private var fakeHandleContainer: LinearLayout? = null
    private var topQRContent: View? = null
    private var isKeyboardOpen = false
    private var isKeyboardReOpen = false
    private var isLandscape = false
    private var keyboardHeight = 0
    private var keyboardHeightInDp = 0
    private var mQrServiceBounded = false
    private var marginAdded = false
    private var navigationManager: BaseNavigationManager? = null
    private var preventShowError = false
    private var qrBubbleService: QrBubbleService? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null

    private fun openSlidingQRScannerGyro(gyroscopeX: Float, gyroscopeY: Float) {
        if (WebDialog.getInstance().isWebDialogIsShown) {
            return
        }

        // A shake is ignored when the X reading moved more than 2 from the value stored at the
        // last gyro open.
        if (Math.abs(gyroscopeX - currentGyroX) > 2) {
            return
        }

        // Opens only when the dialog exists, no scanner is showing, the stored Y was at most 4,
        // the new Y is at least 8 and the panel is collapsed.
        if (slidingQRScannerLayout?.qrScannerDialog == null || isShowSlidingQRScannerGyro || isShowSlidingQRScanner
                || currentGyroY > 4 || gyroscopeY < 8 || slidingQRScannerLayout?.panelState != PanelState.COLLAPSED) {
            return
        }

        if (SlitteApp.isActivityInForeground) {
            slidingQRScannerLayout?.startQRCameraGyro(true)
        } else if (mQrServiceBounded) {
            openHiddenQrScanner()
        }
        // The readings are stored only when the scanner is opened, so later shakes are compared
        // with the tilt at that open.
        currentGyroY = gyroscopeY
        currentGyroX = gyroscopeX
        isShowSlidingQRScannerGyro = true
    }

    fun openHiddenQrScanner() {
        runOnUI(Runnable { getSlidingQRScannerLayout()?.startQRCameraGyro(false) })
    }

    fun setOpenScannerWithShortcut(openScannerWithShortcut: Boolean) {
        this.openScannerWithShortcut = openScannerWithShortcut
    }

    /**
     * Removes the advanced QR code callback of the current location fragment and the
     * QR scanner callback of the navigation manager after a delay.
     */
    fun clearQRScannerCallback() {
        // The callbacks are removed after 1000 ms, and only from the fragment that is current at
        // that time.
        Handler().postDelayed({
            if (getNavigationManager()?.getCurrentFragment() is ChaynsLocationFragment) {
                (getNavigationManager()?.getCurrentFragment() as? ChaynsLocationFragment)?.getWebView()?.takeIf {
                    it.chaynsWebView?.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true
                }?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            }

            getNavigationManager()?.clearQRScannerCallback()
        }, 1000)
    }

    fun openSlidingQRScanner(codeType: QRScanCall.CodeType? = QRScannerSlidingDialog.codeTypeDefault, codeFormats: IntArray? = null) {
        if (slidingQRScannerLayout?.qrScannerDialog == null) {
            return
        }
        val delay = Ref.IntRef()
        delay.element = 0

        //if the keyboard is open, we wait a little bit
        if (isKeyboardOpen) {
            delay.element = 500
        }

        runOnUI(Runnable {
            //position the slidingQrScannerLayout properly with the current margin
            var layoutParams: RelativeLayout.LayoutParams = slidingQRScannerLayout?.layoutParams as RelativeLayout.LayoutParams
            slidingQRScannerLayout?.marginBottom?.let {
                if (it > 0) {
                    layoutParams.bottomMargin = it
                } else {
                    layoutParams.bottomMargin = keyboardHeight
                }

                //set the layout with new margins
                slidingQRScannerLayout?.layoutParams = layoutParams
            }

            // The margin above is applied even when the panel is expanded, hidden or dragging.
            // Only the expansion is skipped in those states.
            if (slidingQRScannerLayout?.isPanelExpanded == true || slidingQRScannerLayout?.panelState == PanelState.HIDDEN || slidingQRScannerLayout?.panelState == PanelState.DRAGGING) {
                return@Runnable
            }

            isShowSlidingQRScanner = true
            // A failure while drawing the bubble must not keep the panel from expanding.
            try {
                initializeQrHeadView() //draw head bubble only if dialog is expanded
            } catch (e: Exception) {
                e.printStackTrace()
            }
            slidingQRScannerLayout?.panelState = PanelState.EXPANDED
            getSlidingQRScannerLayout()?.qrScannerDialog?.let {
                it.launchCustomScannerType(codeType, codeFormats)
            }
        })
    }

    fun closeSlidingQRScanner() {
        openScannerWithShortcut = false
        if (slidingQRScannerLayout == null) {
            return
        }
        runOnUI(Runnable {
            // The visibility is captured so that the delayed hide runs only if nothing changed the
            // visibility during the 500 ms wait.
            val originVisibility = slidingQRScannerLayout?.visibility
            if (slidingQRScannerLayout?.panelState == PanelState.HIDDEN) {
                isShowSlidingQRScanner = false
                return@Runnable
            } else if (slidingQRScannerLayout?.panelState == PanelState.COLLAPSED || slidingQRScannerLayout?.panelState == PanelState.DRAGGING) {
                Handler().postDelayed(Runnable {
                    if (originVisibility == slidingQRScannerLayout?.visibility) {
                        slidingQRScannerLayout?.panelState = PanelState.HIDDEN
                    }
                }, 500)

                isShowSlidingQRScanner = false

                return@Runnable
            } else {
                // Only a panel in another state, such as expanded, clears the callbacks and runs
                // the full teardown below.
                clearQRScannerCallback()
            }

            slidingQRScannerLayout?.visibility = View.GONE

            isShowSlidingQRScanner = false
            stopQrHeadService()
            slidingQRScannerLayout?.panelState = PanelState.HIDDEN

            //set the correct bottom margin for the slitte
            Handler().postDelayed({
                val layoutParams: RelativeLayout.LayoutParams = rlFragmentContainer?.layoutParams as RelativeLayout.LayoutParams
                if (slidingQRScannerLayout?.marginBottom!! > 0) {
                    layoutParams.bottomMargin = slidingQRScannerLayout?.marginBottom!!
                } else {
                    layoutParams.bottomMargin = keyboardHeight
                }

                rlFragmentContainer?.layoutParams = layoutParams
            }, 500)
        })
    }

    private fun closeSlidingQRScannerGyro() {
        if (slidingQRScannerLayout?.qrScannerDialog == null) {
            return
        }

        // If the gyro scanner is showing but the panel is not expanded, the flag stays set and
        // nothing happens.
        if (isShowSlidingQRScannerGyro) {
            if (slidingQRScannerLayout?.panelState == PanelState.EXPANDED) {
                slidingQRScannerLayout?.panelState = PanelState.COLLAPSED
            } else {
                return
            }
        }

        isShowSlidingQRScannerGyro = false
    }

    /**
     * Stores the bounce interval together with the current tapp id,
     * so the value can be restored when that tapp is shown again
     */
    fun setQrScannerBounceInterval(value: Long, apply: Boolean) {
        // This does nothing outside the chayns app, and with apply false it stores nothing.
        if (!SlitteApp.isChaynsApp)
            return

        if (apply) {
            //make a copy of the current tappid so at restore time we check if we switched to it or to another one
            mQrScannerBounceTappId = TabManager.getINSTANCE().currentTappId
            qrScannerBounceInterval = value
        }
    }

    private fun restoreQrScannerBounceInterval(tappId: Int) {
        if (!SlitteApp.isChaynsApp)
            return

        // The same tapp gets its stored interval back and any other tapp gets 0. Passing false
        // leaves the stored tapp id and interval unchanged.
        if (tappId == mQrScannerBounceTappId)
            setQrScannerBounceInterval(qrScannerBounceInterval, false)
        else
            setQrScannerBounceInterval(0, false)
    }

    fun initializeQrHeadView() {
        // Without overlay permission, the settings screen is opened with request code 2084 and the
        // service is not bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                //ask for perm
                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + packageName))
                startActivityForResult(intent, 2084)

                return
            }
        }

        // A first call starts the camera, stops it 500 ms later and binds the bubble service.
        // Later calls, once bound, only animate the existing bubble.
        if (slidingQRScannerLayout != null && !mQrServiceBounded) {
            slidingQRScannerLayout?.qrScannerDialog?.startCamera(true, false)
            Handler().postDelayed({
                getSlidingQRScannerLayout()?.qrScannerDialog?.stopCamera()
            }, 500)
            val intent = Intent(this, QrBubbleService::class.java)
            bindService(intent, mQrHeadServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            qrBubbleService?.animateBubbleShow()
        }
    }

    fun ismQrServiceBounded(): Boolean {
        return mQrServiceBounded
    }

    fun stopQrHeadService() {
        if (mQrServiceBounded) {
            try {
                unbindService(mQrHeadServiceConnection)
                // The flag is cleared only when unbinding succeeds.
                mQrServiceBounded = false
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun colorQrHeadButton(defaultColor: Boolean) {
        qrBubbleService?.colorRoundedQR(defaultColor, this)
    }

    fun hideShowBubbleQR(show: Boolean) {
        if (!SlitteApp.isChaynsApp) {
            return
        }
        // The bubble is touched only on Android M or later, with overlay permission, while the
        // service is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) && mQrServiceBounded) {
            qrBubbleService?.hideShowQrBubble(show)
        }
    }

    /**
     * Handles all UI changes depending on the screen size and keys
     */
    internal fun handleScreenSizeChanged(rootView: Boolean, activityHeight: Int) {
        var activityHeightSet = activityHeight
        // The content view height is converted from pixels to dp. For example, 1920 px at density
        // 3.0 gives 640 dp, and a 72 px status bar brings it to 616 dp. Nothing changes if the
        // view is not laid out yet.
        if (rootView) {
            val view = window.decorView.findViewById<View>(android.R.id.content)
            if (view != null && view.height > 0) {
                val height = view.height.toFloat()
                activityHeightSet = (height / resources.displayMetrics.density).toInt()

                //when status bar is displayed we have to remove this height
                if (SlitteApp.statusBarHeight > 0)
                    activityHeightSet -= (SlitteApp.statusBarHeight.toFloat() / resources.displayMetrics.density).toInt()
            } else {
                return
            }
        }

        //We have to remove height from the keyboard for the small design
        if (isKeyboardOpen)
            activityHeightSet -= keyboardHeightInDp

        var hasChanged = false
        // The small-screen limit depends on whether the keyboard is open. The header and error
        // updates below run only when the small state flips.
        if (isKeyboardOpen && (activityHeightSet <= resources.getInteger(R.integer.small_height_keyboard)) || (!isKeyboardOpen && activityHeightSet <= resources.getInteger(R.integer.small_height_no_keyboard))) {
            if (!isScreenSmall) {
                isScreenSmall = true
                hasChanged = true
            }
        } else if (isScreenSmall) {
            isScreenSmall = false
            hasChanged = true
        }

        if (hasChanged) {
            //handle changes according to the screen height
            setHeaderVisibility()
            showHideErrorHeader(!isScreenSmall && !NetworkUtils.isNetworkAvailable(), preventShowError, false)

            navigationManager?.let {
                if (it.getCurrentFragment() is NewURLFragment) {
                    (it.getCurrentFragment() as NewURLFragment).resizeHeaderFragment(isScreenSmall)
                }
            }
        }

        // This stores the height in dp after the keyboard height has been subtracted.
        oldActivityHeight = activityHeightSet
    }

    private fun handleKeyboardOpened() {
        if (isKeyboardOpen) {
            rlBottomNavigationView?.visibility = View.GONE
            rlBottomNavigationViewContainer?.visibility = View.GONE

            // The bottom navigation is toggled in every app. The QR handle views change only in
            // the chayns app.
            if (!SlitteApp.isChaynsApp) {
                return
            }

            topQRContent?.visibility = View.GONE
            fakeHandleContainer?.visibility = View.GONE
        } else {
            rlBottomNavigationView?.visibility = View.VISIBLE
            rlBottomNavigationViewContainer?.visibility = View.VISIBLE

            if (!SlitteApp.isChaynsApp) {
                return
            }

            topQRContent?.visibility = View.VISIBLE
            fakeHandleContainer?.visibility = View.VISIBLE
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A call is dropped while the flag is set, and dropping it also clears the flag. So the
        // call right after a handled one is skipped if it arrives within the 100 ms window.
        if (marginAdded) {
            marginAdded = false
            return
        }
        marginAdded = true
        Handler().postDelayed({ marginAdded = false }, 100)

        val layoutParams: RelativeLayout.LayoutParams? = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
        val previousMargin = layoutParams?.bottomMargin
        val hasNavigationBar = SlitteApp.hasNavigationBar(this)
        val density = resources.displayMetrics.density
        val marginToSet: Int
        val closeRinneHeightInHeight = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter)
        val keyboardHeightInHeight = resources.getDimension(R.dimen.fragment_bottom_margin_keyboard)
        var backupHeight = 0
        // A height of zero or less means the keyboard is closed. The fragment margin then falls
        // back to the infocenter dimension, and the QR scanner sits above the bottom navigation.
        if (height <= 0) { //close Rinne
            marginToSet = closeRinneHeightInHeight.toInt()
            isKeyboardReOpen = false

            backupHeight = resources.getDimension(R.dimen.bottom_navigation_height).toInt()
        } else {
            //open Rinne
            //no extra keyboard margin if the previous margin is large, or on low density or landscape screens without navigation bar
            marginToSet = height + if (previousMargin!! > 100 || (density < 3 || isLandscape) && !hasNavigationBar) 0 else keyboardHeightInHeight.toInt()
            isKeyboardReOpen = true
        }
        // A margin of two thirds of the screen or more is ignored, for example 1280 or more on a
        // screen 1920 high. isKeyboardReOpen has already changed at this point.
        if (marginToSet >= (SlitteApp.screenHeight * 2f / 3f).toInt()) {
            return
        }
        //set the bottom margin for the sliding qr scanner
        val qrLayoutParams: RelativeLayout.LayoutParams? = slidingQRScannerLayout?.layoutParams as? RelativeLayout.LayoutParams
        if (qrLayoutParams != null) {
            qrLayoutParams.bottomMargin = backupHeight
            slidingQRScannerLayout?.layoutParams = qrLayoutParams
        }

        // This is kept in pixels. Other code uses it as the fallback bottom margin when the
        // scanner has no margin of its own.
        keyboardHeight = marginToSet

        //in the chayns app the fragment margin is only set when the sliding qr scanner is enabled
        if (SlitteApp.isChaynsApp && SlitteApp.isEnableSlidingQrScanner != true) {
            return
        }
        layoutParams?.bottomMargin = marginToSet
    }

    /**
     * The permissions are kept on the activity and passed on only when the current fragment is a
     * NewURLFragment.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        this.permissions = permissions
        val fragment = navigationManager?.getCurrentFragment()
        if (fragment is NewURLFragment) {
            (fragment as NewURLFragment).webView?.chaynsWebView?.setFBPermissions(this.permissions)
        }
    }

    private var writeStoragePermissionCallback: ICallback? = null
    /**
     * If permission is already granted, the callback runs at once with true. Otherwise the
     * callback is kept for the result of request 1001, and a second request before that result
     * replaces it.
     */
    fun requestStoragePermission(callback: ICallback) {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            callback.callback(true)
        } else {
            writeStoragePermissionCallback = callback
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1001)
        }
    }

}
