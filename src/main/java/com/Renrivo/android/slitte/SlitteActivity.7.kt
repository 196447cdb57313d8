package com.Renrivo.android.slitte

import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall.Orientation
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.Gyroscope
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.helpers.unregisterGravitySensor
import com.Renrivo.android.slitte.Globals.eUserModes
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.BaseListFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import java.util.HashMap

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    private var currentTimestamp: Long = 0
    private var isAnimating = false
    private var isFirstYValue = false
    private var isLandscape = false
    private var isScreenSmall = false
    private var liveOrientationInfo = false
    private var navigationManager: BaseNavigationManager? = null
    private var orientationListenerCallback: Callback<OrientationListenerCall.OrientationInfo>? = null
    private var orientationListenerSamplingRate = 0
    private var screenBlinkManager: ScreenBlinkManager? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var vSnackbarContainer: View? = null
    private var orientation: Orientation = Orientation.PORTRAIT
    private var screenOrientation: Orientation = Orientation.PORTRAIT
    private var userMode: eUserModes = eUserModes.User
    private lateinit var preLoadPagesStatus: HashMap<Int, Boolean>
    private var lastTappParams: String? = null

    companion object {
        private var instance: SlitteActivity? = null
        internal val TAG: String = SlitteActivity::class.java.simpleName
    }

    /**
     * This method is called if the specified Tapp is visible.
     *
     * @param current Contains the current visible fragment.
     * @param last Contains the last visible fragment.
     * @param currentTappId Contains currentTappId
     * @param lastTappId Contains lastTappId
     */
    override fun onPageChanged(current: Fragment?, last: Fragment?, currentTappId: Int, lastTappId: Int) {
        SlitteApp.currentTappId = currentTappId
        hideWaitCursor()

        if (SlitteApp.getCurrentScreenOrientation() != -2) {
            SlitteApp.setCurrentScreenOrientation(this, -2) //reset orientation lock
        }
        recalculateFABMargin()

        var shouldRefresh = currentTappId != lastTappId
        val paramsTag: String = SlitteApp.getTappURLParam(currentTappId) ?: ""

        if (!shouldRefresh) {
            val currentNewURLFragment: NewURLFragment? = current as? NewURLFragment
            val lastNewURLFragment: NewURLFragment? = last as? NewURLFragment

            val currentChaynsWebView = currentNewURLFragment?.webView
            val lastChaynsWebView = lastNewURLFragment?.webView

            if (currentChaynsWebView != null && lastChaynsWebView != null) {
                val currentUrl = currentChaynsWebView.url
                val lastUrl = lastChaynsWebView.url

                if (currentUrl != null)
                    shouldRefresh = currentUrl != lastUrl
            }
        }

        if (last is NewURLFragment) {
            if (shouldRefresh)
                last.webView?.chaynsWebView?.tappVisibilityChanged()

            if (last.webView?.chaynsWebView?.isGPSScanning == true) {
                last.webView?.chaynsWebView?.stopLiveGeoLocation()
                last.webView?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
            }
            last.webView?.chaynsWebView?.removeCallback(ChaynsWebViewCallback.BLUETOOTH)
            last.webView?.chaynsWebView?.enableBluetoothScan(false)
            last.webView?.setBluetoothCallbackFunction(null)

            if (last.webView?.isNFCEnabled == true)
                EventBus.getInstance().post(OnNFCEvent(false))
        }

        try {
            //get name of current fragment extended classname
            val currentExtendedClassname = current?.javaClass?.superclass?.superclass
            if (currentExtendedClassname?.name.equals(BaseListFragment::class.java.name, ignoreCase = true)) {
                val listFragment = current as? BaseListFragment
                listFragment?.onVisible()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val currentExtendedClassname = current?.javaClass?.superclass
            if (currentExtendedClassname?.name.equals(BaseListFragment::class.java.name, ignoreCase = true)) {
                val listFragment = current as? BaseListFragment
                listFragment?.onVisible()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (BluetoothManager.getInstance().isActive) {
            BluetoothManager.getInstance().stopScan()
        }

        if (current is NewURLFragment) {
            val fragment: NewURLFragment = current

            fragment.resizeHeaderFragment(isScreenSmall)
            fragment.onVisible()

            if (fragment.webView == null) {
                Log.e(TAG, "Webview is null... app is restarting")
                StaticMethods.restartApp()
            }

            if (shouldRefresh || currentTappId == 394940) {
                if (isAnimating)
                    hideWebviewScreenshot()

                if (fragment.webView.height < 50)
                    fragment.webView.checkReload()
                else {
                    if (SlitteApp.isChaynsApp) {
                        if (preLoadPagesStatus[currentTappId] != null && preLoadPagesStatus[currentTappId] == true) {
                            fragment.webView.reload()
                        } else {
                            fragment.webView.checkReload()
                        }

                        fragment.webView.onResume()
                        fragment.webView.resumeTimers()
                        fragment.webView.chaynsWebView.tappVisibilityChanged("onFocus")
                    } else {
                        fragment.webView.evaluateJavascript("window.chayns.selectTapp({\"id\":" + currentTappId + "}, \"" + paramsTag + "\")", null)
                        lastTappParams = paramsTag
                        SlitteApp.removeTappURLParam(currentTappId)
                    }
                }

            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // CHECK FOR ORIENTATION LISTENER
        if (orientationListenerCallback != null) {
            if (isLandscape) {
                return
            }

            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                    // Portrait
                    if (event.values[1] > 1) {
                        orientation = Orientation.PORTRAIT
                        Log.d(TAG, "Portrait")
                    } else if (event.values[1] < -1) {
                        orientation = Orientation.REVERSE_PORTRAIT
                        Log.d(TAG, "Inverse portrait")
                    }
                } else {
                    // Landscape
                    if (event.values[0] > 1) {
                        orientation = Orientation.LANDSCAPE
                        Log.d(TAG, "Landscape - right side up")
                    } else if (event.values[0] < -1) {
                        orientation = Orientation.REVERSE_LANDSCAPE
                        Log.d(TAG, "Landscape - left side up")
                    }
                }
                when (getScreenOrientation()) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> screenOrientation = Orientation.LANDSCAPE
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> screenOrientation = Orientation.REVERSE_PORTRAIT
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> screenOrientation = Orientation.REVERSE_LANDSCAPE
                    else -> screenOrientation = Orientation.PORTRAIT
                }
            }

            if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]

                val timestamp = event.timestamp / 100000000
                val dT = timestamp - currentTimestamp

                if (dT.toInt() >= orientationListenerSamplingRate / 100f) {
                    currentTimestamp = timestamp

                    val gyroscope = Gyroscope(x.toInt(), y.toInt(), z.toInt())
                    val info = OrientationListenerCall.OrientationInfo(gyroscope, orientation, screenOrientation)

                    if (orientationListenerCallback != null) {
                        orientationListenerCallback!!.callback(info)

                        // Unregister if not already done
                        if (!liveOrientationInfo) {
                            orientationListenerCallback = null

                            if (!Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true)) {
                                unregisterGravitySensor(this)
                            }
                        }
                    }
                }
            }
        }

        //check if auto-scanning is needed
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true)) {
            val scannerMode = slidingQRScannerLayout?.qrScannerDialog?.scannerMode

            if (scannerMode == QRScannerSlidingDialog.ScannerMode.PERMANENT)
                return

            val transparencyBarcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance()
            if (!transparencyBarcodeScannerDialog.isCameraStarted) {

                val currentTappId = TabManager.getINSTANCE().currentTappId
                if ((SlitteApp.isActivityInForeground() ||
                                Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", false))) {
                    if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                        val gyroY = event.values[1]
                        val gyroX = event.values[0]
                        if (!isFirstYValue) {
                            setCurrentGyroY(gyroX, gyroY)
                            isFirstYValue = true
                        }

                        if (gyroY >= 8.0f) {
                            openSlidingQRScannerGyro(gyroX, gyroY)
                            return
                        }
                        if (gyroY <= 4.0f) {
                            setCurrentGyroY(gyroX, gyroY)
                            if (gyroY <= 2.0f) {
                                closeSlidingQRScannerGyro()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun recalculateFABMargin() {
        if (vSnackbarContainer == null)
            return

        vSnackbarContainer!!.setPadding(0, 0, 0, 0)//reset padding
        when (val currentFragment = BaseNavigationManager.INSTANCE?.currentFragment) {
            is IChaynsWebView.CallBridge -> {
                val shadowHeight = resources.getDimensionPixelSize(R.dimen.ad_container_shadow_height)
                //set padding if ad banner is visible
                if (currentFragment.getFABMargin() > 0)
                    vSnackbarContainer!!.setPadding(0, 0, 0, currentFragment.getFABMargin() - shadowHeight)
            }
        }
    }

    override fun getUserMode(): eUserModes = userMode

    override fun toggleMode(mode: eUserModes) {
        when (mode) {
            eUserModes.Admin -> toggleAdminMode()
            eUserModes.User -> toggleUserMode()
            else -> {}
        }
    }

    override fun isAdmin(): Boolean = SlitteApp.isInUACGroup(1)

    override fun getImageOptions(): UploadImageCall.Options? {
        val currentFragment = navigationManager?.currentFragment
        return if (currentFragment != null && currentFragment is NewURLFragment)
            currentFragment.webView?.chaynsWebView?.imageOptions
        else
            null
    }

    override fun getFileUploadServer(): String? {
        val chaynsLocationFragment: ChaynsLocationFragment? = navigationManager?.chaynsLocationFragment
        val locationWebView: ChaynsLocationWebView? = chaynsLocationFragment?.webView

        if (navigationManager?.isShowLocation == true) {
            return if (locationWebView != null)
                locationWebView.chaynsWebView?.fileUploadServerUrl
            else
                null
        }

        val currentFragment = navigationManager?.currentFragment
        return if (currentFragment is NewURLFragment)
            currentFragment.webView?.chaynsWebView?.fileUploadServerUrl
        else
            null
    }

    override fun getSnackbarContainer(): View? = vSnackbarContainer

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!SlitteApp.isChaynsApp) return super.dispatchTouchEvent(ev)

        try {
            //stop Animation on touch
            if (ev.action == MotionEvent.ACTION_DOWN && screenBlinkManager?.isAnimationActive == true) {
                screenBlinkManager?.endAnimation(false)
                return true
            }
        } catch (e: Exception) {
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.v(TAG, "onAttachedToWindow")

        scheduleUpdate()
    }

}
