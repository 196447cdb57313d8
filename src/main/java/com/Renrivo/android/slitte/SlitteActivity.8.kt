package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.SensorEventListener
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.BaseListFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QrBubbleService
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.widgets.CustomToast
import com.renrivo.utilities.logger.Log
import java.lang.ref.WeakReference

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    private var isLandscape: Boolean = false

    internal var isNewConfig = false

    internal var isShowSlidingQRScanner = false

    private var isShowSlidingQRScannerGyro = false

    internal var lastTapps: ArrayList<Int>? = null

    private var navigationManager: BaseNavigationManager? = null

    internal var moreBottomTabs: MoreBottomTabs? = null

    private val fragList: MutableList<WeakReference<NewURLFragment>>

    private var qrBubbleService: QrBubbleService? = null

    private var mQrServiceBounded: Boolean = false

    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null

    private var userMode = Globals.eUserModes.User

    private var orientation = OrientationListenerCall.Orientation.PORTRAIT

    private var locationColorMode = ColorManager.MODE.LIGHT


    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.v(TAG, "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)

        val currentFragment: Fragment? = navigationManager?.currentFragment
        if (currentFragment is NewURLFragment) {
            currentFragment.recalculateView()
        } else if (currentFragment is BaseListFragment) {
            currentFragment.recalculateView()
        }

        setChaynsIconColor()

        if (SlitteApp.isChaynsApp()) {
            initErrorHeader()

            if (LoginManager.instance?.isSmartClientActive == LoginManager.SmartClientStatus.ACTIVE) {
                LoginManager.instance?.updateSmartClientBadges()
            }

            // Only explicit night-on and night-off values change the colours. Any other value
            // keeps the previous locationColorMode.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    locationColorMode = ColorManager.MODE.DARK
                    setToolbarBackgroundColor(false, true, this)
                    if (SlitteApp.isChaynsApp() && !isChaynsSiteViewVisible) {
                        SlitteApp.setStatusBarColor(instance as Activity, 0)
                    }
                    CustomToast.setNewColor()
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    locationColorMode = ColorManager.MODE.LIGHT
                    setToolbarBackgroundColor(false, true, this)
                    if (SlitteApp.isChaynsApp() && !isChaynsSiteViewVisible) {
                        SlitteApp.setStatusBarColor(instance as Activity, 0)
                        SlitteApp.setStatusBarTextColor(this as Activity, false)
                    }
                    CustomToast.setNewColor()
                }

            }


            // Runs after the night-mode branch, so while the smart client is visible its status
            // bar colours override those set above.
            if (SlitteApp.isChaynsApp() && isSmartClientVisible) {
                SlitteApp.setStatusBarColor(this as Activity, SlitteApp.isDarkModeOn(this as Context))

                SlitteApp.setStatusBarTextColor(this as Activity, SlitteApp.isDarkModeOn(this as Context))
            }
        }

        // Any orientation other than portrait and 9 counts as landscape.
        isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT && newConfig.orientation != 9
        handleScreenSizeChanged(false, newConfig.screenHeightDp)
        // isNewConfig stays true for 500 ms after a configuration change.
        isNewConfig = true
        Handler().postDelayed({
            isNewConfig = false
        }, 500)

        if (slidingQRScannerLayout?.qrScannerDialog != null) {
            setDragView()
            slidingQRScannerLayout?.qrScannerDialog?.configureDialogStyle()

            // An expanded scanner restarts its camera with the last code type and formats, so
            // scanning resumes after the change. Otherwise the camera stops and the scanner is
            // made fully transparent.
            if (slidingQRScannerLayout?.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                val codeType = slidingQRScannerLayout?.qrScannerDialog?.lastCodeType
                val formats = slidingQRScannerLayout?.qrScannerDialog?.lastCodeFormats
                slidingQRScannerLayout?.qrScannerDialog?.stopCamera(false)
                slidingQRScannerLayout?.qrScannerDialog?.startCamera(false, false, codeType, formats)
                slidingQRScannerLayout?.qrScannerDialog?.mainAlpha = 1f
            } else {
                slidingQRScannerLayout?.qrScannerDialog?.stopCamera()
                slidingQRScannerLayout?.qrScannerDialog?.mainAlpha = 0f
            }
        }

        if (SlitteApp.isChaynsApp()) {
            setBottomNavigationItemsV2()
            hideMoreTabsView()
        }
        TransparencyBarcodeScannerDialog.getInstance().restartCameraPreviewIfNecessary(false)
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is NewURLFragment) {
            // Weak references keep this list from holding detached fragments alive, so entries may
            // already be cleared when read.
            fragList.add(WeakReference(fragment))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.v(TAG, "OnSaveInstanceState")
        // Stores the enum ordinal, so reordering eUserModes changes which mode a saved state
        // restores to.
        outState.putInt("BUNDLE_INSTANCE_STATE_USERMODE", userMode.ordinal)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")
        // A page-registered DISABLE_BACK_NAVIGATION callback takes the back press first: first on
        // the current fragment, then on the location fragment. Nothing else runs after it.
        if (navigationManager!!.currentFragment is NewURLFragment) {
            val webView = (navigationManager?.currentFragment as? NewURLFragment)?.webView
            if (webView != null) {
                val chaynsWebView = webView.chaynsWebView
                if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
                    webView.chaynsWebView.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION).callback(null)
                    return
                }
            }

        }
        if (navigationManager!!.chaynsLocationFragment != null) {
            val webView = navigationManager?.chaynsLocationFragment?.webView
            if (webView != null) {
                val chaynsWebView = webView.chaynsWebView
                if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
                    webView.chaynsWebView.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION).callback(null)
                    return
                }
            }
        }

        // The bound QR service is told about every back press that gets this far, but this step
        // does not consume it.
        if (mQrServiceBounded) {
            qrBubbleService?.onBackPressed()
        }

        if (isShowSlidingQRScannerGyro || isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        } else if (!WebDialog.getInstance().isWebDialogIsShown) {
            if (moreBottomTabs?.visibility == View.VISIBLE) {
                hideMoreTabsView()
            } else {
                if (navigationManager?.chaynsLocationFragment != null) {
                    val webView = navigationManager?.chaynsLocationFragment?.webView
                    if (isChaynsSiteViewVisible && webView != null) {
                        val smartClientVisible = isSmartClientVisible
                        // The web view gets the first chance to go back in its own history. Only
                        // when it can't does the site view close, or the app exit when this isn't
                        // the chayns app.
                        if (webView.tryGoBack(smartClientVisible)) {
                            return
                        } else {
                            if (SlitteApp.isChaynsApp()) {
                                if (!smartClientVisible) {
                                    val currentTab = TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().currentTappId)
                                    val tappId: Int
                                    if (currentTab != null && currentTab.tappID == firstTappId) {
                                        var text = LoginManager.instance!!.firstName
                                        var welcomeStr = resources.getString(R.string.header_welcome_text)
                                        if (!TextUtils.isEmpty(LoginManager.instance!!.lastName)) {
                                            text += " " + LoginManager.instance!!.lastName
                                        }
                                        if (!TextUtils.isEmpty(text)) {
                                            // Fills "##name##" with the first name, plus the last
                                            // name when one is set. The next replace clears the
                                            // placeholder when no name was filled in.
                                            welcomeStr = welcomeStr.replace("##name##", text!!)
                                        }
                                        welcomeStr = welcomeStr.replace("##name##", "")
                                        text = welcomeStr
                                        tappId = currentTab.tappID
                                        setHeaderText(text, tappId)
                                    } else {
                                        selectFirstTapp()
                                    }
                                    closeChaynsSiteView()
                                    return
                                }
                            } else {
                                exit()
                            }
                        }
                    }
                }
                var consumed = false
                if (navigationManager != null) {
                    consumed = navigationManager!!.onBackPressed()
                }
                if (!consumed) {
                    val lastTaps = lastTapps
                    // More than one entry is needed to step back to the previous tapp. A lone
                    // entry of 0 counts as no history, so the app exits instead.
                    var hasTabsInHistory = (lastTaps?.size ?: 0) > 1
                    if (lastTaps?.size == 1 && lastTaps[0] == 0) {
                        hasTabsInHistory = false
                    }
                    if (hasTabsInHistory && lastTaps != null) {
                        try {
                            // Takes the second-to-last entry and drops the last. For example, [3,
                            // 7, 12] selects 7 and leaves [3, 7].
                            val tab: Int? = lastTaps[lastTaps.size - 2]

                            if (tab != null) {
                                val tabid = tab
                                lastTaps.removeAt(lastTaps.size - 1)
                                if (tabid == smartClientTappId) {
                                    selectSmartClient(false)
                                } else {
                                    // onBackPressed = true marks this selection as a step back
                                    // through history.
                                    onSelectTabEvent(OnSelectTapEvent(tabid, null, OnSelectTapEvent.TapEventType.TAPPID, specialTab = false, isFirstTapp = false, onBackPressed = true))
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    } else {
                        exit()
                    }
                }
            }
        } else {
            // While a web dialog is shown, the back press is posted on the event bus instead of
            // navigating.
            try {
                EventBus.getInstance().post(OnBackPressedEvent())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Handles a new intent and drops the Intercom notification type extra
     */
    override fun onNewIntent(_intent: Intent) {
        Log.v(TAG, "onNewIntent")
        // setIntent runs first so that the intent read below is the new one rather than the one
        // that started the activity.
        setIntent(_intent)
        super.onNewIntent(_intent)

        if (intent?.action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" && intent.hasExtra("type")) {
            if (intent.getStringExtra("type").equals("IntercomNoti", ignoreCase = true)) {
                intent.removeExtra("type")
            }
        }
    }

    private fun setCookies() {
        try {
            val cookieManager = CookieManager.getInstance()
            // Returns early when no cookies are stored for this URL, so nothing is expired or
            // flushed.
            val cookies = cookieManager.getCookie("https://chayns.net") ?: return
            val cookieArray = cookies.split(";".toRegex()).toTypedArray()
            for (i in cookieArray.indices) {
                // Keeps only the name before the first '='. Whitespace left over from the "; "
                // separators is trimmed, so each name matches the stored cookie.
                val name = cookieArray[i].split("=".toRegex()).toTypedArray()[0].trim { it <= ' ' }

                // Cookie Expire Date mit bestehendem Cookie Namen
                val newValue: String
                // An expiry date in the past makes the cookie manager drop the cookie. Each name
                // is written as "name=; Expires=...", an empty value that is already expired.
                val expireValue = "; Expires=Sun, 31 Dec 2000 23:59:59 GMT"
                newValue = String.format("%s=%s", name, expireValue)
                cookieManager.setCookie("https://chayns.net", newValue)
            }
            // Writes the removals to persistent storage straight away.
            cookieManager.flush()

        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "cookies exception")
        }

    }

}
