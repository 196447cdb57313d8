package com.Renrivo.android.slitte

import android.app.NotificationManager
import android.content.Intent
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.registerGravitySensor
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.keyboard.KeyboardHeightProvider
import com.Renrivo.android.slitte.manager.AirdentifyManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.qrscanner.QrBubbleService
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.ArrayList

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    var moreBottomTabs: MoreBottomTabs? = null
        private set
    private var bleServerCallback: Callback<Any>? = null
    lateinit var keyboardHeightProvider: KeyboardHeightProvider
        private set
    private var createChaynsSiteOnNextResumeBundle: Bundle? = null
    private var customBottomNavigationView: CustomBottomNavigationView? = null
    var lastTapps: ArrayList<Int>? = null
        private set
    private var outStandingTappSelectEvent: OnSelectTapEvent? = null
    private var navigationManager: BaseNavigationManager? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var isResumed = false
    private var tappsChanged = false
    private var activityPaused = false
    /*
        Binding variables that enables binding of the Bubble service
     */
    private var qrBubbleService: QrBubbleService? = null
    private var mQrServiceBounded = false
    private var isFirstOnResume = false

    override fun onRestart() {
        Log.v(TAG, "onRestart")
        super.onRestart()
        try {
            // onResume registers again, so this can run twice before a pause. Exceptions are
            // logged and swallowed.
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "onRestart", LogData().add("ex_message", e.message))
        }
        if (navigationManager != null) {
            navigationManager!!.onRestart()
        }
        // Runs once per reload request because both flags are reset here. The web token is renewed
        // only if the splash screen has not already fetched the data.
        if (SlitteApp.isReloadOnForeGround) {
            if (!SlitteApp.isSplashscreenGetSlitteData) {
                LoginManager.getInstance()!!.renewWebToken()
            }
            SlitteApp.setIsSplashscreenGetSlitteData(false)
            SlitteApp.isReloadOnForeGround = false
        }
    }

    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()
        Log.flush()
        AirdentifyManager.requestAirdentifyStatus(Callback { })
        LoginManager.getInstance()!!.registerTracker()
    }

    override fun onResume() {
        // Applies the thread slide-back animation before super.onResume(). This happens only when
        // the launching intent carries RESUME_FROM_THREADS.
        if (intent != null && intent.getBooleanExtra("RESUME_FROM_THREADS", false)) {
            overridePendingTransition(R.anim.thread_slide_in_from_left, R.anim.thread_slide_out_to_right)
        }
        Log.v(TAG, "onResume")
        // True when the app came to the foreground less than 500 ms ago. It is read before
        // super.onResume() and later decides whether beacon collection starts.
        val resumedRecently = !StaticMethods.isTimeout(SlitteApp.lastTimeAppForegrounded, 500)
        super.onResume()
        ensureLogin()
        keyboardHeightProvider.setKeyboardHeightObserver(this)
        isResumed = true

        setStatusBarColor()
        if (moreBottomTabs != null) {
            moreBottomTabs!!.onResume()
        }
        if (SlitteApp.isChaynsApp) {
            initErrorHeader()
            // An empty fragment list while allFragments still holds entries is treated as a return
            // after low-memory suspension. The whole task is then relaunched from the launcher
            // intent.
            if (navigationManager != null && navigationManager!!.fragmentsList.size == 0 && !navigationManager!!.allFragments!!.isEmpty()) {
                try {
                    val mStartActivity = instance!!.packageManager.getLaunchIntentForPackage(instance!!.packageName)
                    if (mStartActivity != null) {
                        instance!!.startActivity(Intent.makeRestartActivityTask(mStartActivity.component))
                        // exit(0) does not return, so none of the remaining onResume steps run in
                        // this case. If no launch intent is found, onResume simply continues.
                        Runtime.getRuntime().exit(0)
                    }
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to restart the app after low memory suspension")
                }
            }
            // Before Android M overlays need no runtime grant. From M onward, a revoked overlay
            // permission stops the bubble service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    stopQrHeadService()
                }
            }
            if (mQrServiceBounded && qrBubbleService != null) {
                qrBubbleService!!.hideShowQrBubble(false)
            }
            // In PERMANENT mode the scanner dialog restarts its camera and dash animation on every
            // resume.
            if (slidingQRScannerLayout != null && slidingQRScannerLayout!!.qrScannerDialog?.scannerMode == QRScannerSlidingDialog.ScannerMode.PERMANENT) {
                slidingQRScannerLayout!!.qrScannerDialog?.startCamera(false, false)
                slidingQRScannerLayout!!.qrScannerDialog?.startDashAnimation()
            }
        }
        try {
            if (SlitteApp.appContext != null)
                SlitteApp.appContext!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        loadTabs(true)
        if (SlitteApp.isChaynsApp) {
            if (LoginManager.getInstance()!!.amazonRequestContext != null) {
                LoginManager.getInstance()!!.amazonRequestContext!!.onResume()
            }
            // The bottom navigation reflects the current tapp only when the location view is not
            // shown or is sticky; otherwise the selection is cleared. Tapp id 0 maps to index 0.
            if (customBottomNavigationView != null && (navigationManager == null || !navigationManager!!.isShowLocation || navigationManager != null && navigationManager!!.chaynsLocationFragment != null && navigationManager!!.chaynsLocationFragment!!.isStickyLocation)) {
                val tappId = TabManager.getINSTANCE().currentTappId
                if (tappId == 0) {
                    customBottomNavigationView!!.setSelectionIndex(0)
                } else {
                    customBottomNavigationView!!.selectTapp(tappId)
                    if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
                        moreBottomTabs!!.hide()
                    }
                }
            } else if (customBottomNavigationView != null) {
                customBottomNavigationView!!.clearSelection()
            }
            if (bleServerCallback != null) {
                // Restarts the BLE server with the callback kept from the previous session.
                bleServer(true, bleServerCallback!!)
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (SlitteApp.googleApiClient != null) {
                SlitteApp.googleApiClient!!.connect()
            }
        }
        try {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(6515)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "onResume ex 1")
        }
        try {
            // Also registered in onRestart. A failure here is logged and does not stop the rest of
            // onResume.
            EventBus.getInstance().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "onResume ex 2")
        }
        // Unlike the main bus, this registration is not wrapped in a try block.
        EventBus.getNotificationInstance().register(this)
        activityPaused = false
        try {
            if (SlitteApp.isInUACGroup(1) || SlitteApp.isDebug) {
                // Only users in UAC group 1 or debug builds get WebView debugging. There it
                // defaults to on unless the preference is false.
                WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.appContext, "PREF_WEBVIEW_DEBUGGING", true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "onResume ex 3", LogData().add("ex_message", e.message))
        }
        // This local may be replaced by a new Intent that is not attached to the activity.
        // getIntent() is still used wherever the activity's own intent has to change.
        var intent = intent
        var action = if (intent != null) intent.action else null
        if (intent != null && intent.hasExtra("PREF_LAST_SELECTED_TAPP")) {
            val lastTapped = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
            // Remove the extra so the tapp isn't selected again on the next resume
            getIntent().removeExtra("PREF_LAST_SELECTED_TAPP")
            onSelectTabEvent(OnSelectTapEvent(lastTapped, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        } else if (lastTapps == null || lastTapps!!.size < 1) {
            if (SlitteApp.isChaynsApp) {
                onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
            }
        }
        // At most one stored link is used per resume, in this priority: dynamic link, then CC
        // link, then the stadtquiz link. Each finally block clears all three, so lower-priority
        // links are discarded and a link that fails to parse is never retried.
        if (SlitteApp.isChaynsApp && LoginManager.getInstance()!!.isLoggedIn) {
            val dynamicLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null as String?)
            if (dynamicLinkUrl != null) {
                try {
                    val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", ""))
                    // A link can arrive with no launching intent, so an empty one is created just
                    // to carry the URI into handleOnResumeAction.
                    if (intent == null) {
                        intent = Intent()
                    }
                    if (uri != null) {
                        intent.data = uri
                        action = "INTENT_ACTION_DYNAMIC_LINK_PROTOCOL"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                    Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                    Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                }
            } else {
                val ccLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null as String?)
                if (ccLinkUrl != null) {
                    try {
                        val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", ""))
                        if (intent == null) {
                            intent = Intent()
                        }
                        if (uri != null) {
                            intent.data = uri
                            action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                        Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                        Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                    }
                } else {
                    val stadtQuizLinkUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null as String?)
                    if (stadtQuizLinkUrl != null) {
                        try {
                            val uri = Uri.parse(Preferences.getPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", ""))
                            if (intent == null) {
                                intent = Intent()
                            }
                            if (uri != null) {
                                intent.data = uri
                                action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        } finally {
                            Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null)
                            Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null)
                            Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", null)
                        }
                    }
                }
            }
            var tappAction: String? = null
            if (intent?.data != null) {
                tappAction = intent.data!!.getQueryParameter("tappAction")
            }
            // The sliding scanner stays open only when the app is not coming from background and
            // the link's tappAction is scan_qr (case-insensitive). Any other value, or none,
            // closes it.
            if (!SlitteApp.isAppFromBackground) {
                // Close the quick scanner if it is opened already
                if (tappAction == null) {
                    closeSlidingQRScanner()
                } else if (!tappAction.equals("scan_qr", ignoreCase = true)) {
                    closeSlidingQRScanner()
                }
            }
        }
        handleOnResumeAction(intent, action)
        handleKeyboardOpened()
        if (!SlitteApp.isChaynsApp && createChaynsSiteOnNextResumeBundle != null) {
            handleLocationFragment(createChaynsSiteOnNextResumeBundle!!)
        }
        try {
            // Beacons are collected on the first resume or within the 500 ms window after
            // foregrounding.
            if (isFirstOnResume || resumedRecently) {
                startCollectingBeacons()
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "error in startCollectingBeacons()")
        }
        if (SlitteApp.isChaynsApp) {
            Thread { }.start()
        }
        // Resume the stashed QR scanner preview
        if (SlitteApp.isChaynsApp) {
            // In the chayns app the stashed preview resumes only when the first tapp is current
            // and its site view is visible. Otherwise it always resumes.
            if (TabManager.getINSTANCE().currentTappId == firstTappId && isChaynsSiteViewVisible) {
                TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview()
            }
        } else {
            TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview()
        }
        // Auto-scan on gravity is on unless the preference disables it.
        if (SlitteApp.isChaynsApp && Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_AUTO_SCANN", true)) {
            registerGravitySensor(this)
        }
        // Cleared last so every earlier check in this resume still sees the first-resume state.
        isFirstOnResume = false
    }

    override fun onPostResume() {
        super.onPostResume()
        // A tapp selection that could not be applied earlier is replayed once the activity is
        // fully resumed.
        if (outStandingTappSelectEvent != null) {
            onSelectTabEvent(outStandingTappSelectEvent!!)
        }
        if (tappsChanged) {
            // The tabs refresh is delayed by 500 ms. The flag is reset even when no handler
            // exists, so in that case the refresh does not happen.
            if (UIHandler != null) {
                UIHandler!!.postDelayed(object : Runnable {
                    override fun run() {
                        onTabsChangedEvent(null)
                    }
                }, 500)
            }
            tappsChanged = false
        }
        val appModeSettings = SlitteApp.appModeSettings
        // Kiosk mode needs a positive tapp id and the enabled flag. The tapp's header and loaded
        // flags are reset before it is handed to KioskTappActivity.
        if (appModeSettings.tappId > 0 && appModeSettings.isEnabled) {
            val tapp = TabManager.getINSTANCE().getTapp(appModeSettings.tappId)
            if (tapp != null) {
                val kioskIntent = Intent(this, KioskTappActivity::class.java)
                tapp.isInjectHeader = false
                tapp.urlLoaded = false
                kioskIntent.putExtra("INTENT_EXTRA_TAPP", tapp)
                startActivity(kioskIntent)
            }
        }
    }

    companion object {
        /**
         * Used by the low-memory restart path in onResume.
         */
        private var instance: SlitteActivity? = null
        /**
         * Must be assigned before any lifecycle logging. Reading an unset lateinit throws
         * UninitializedPropertyAccessException.
         */
        lateinit var TAG: String
        var UIHandler: Handler? = null
        private var firstTappId = 0
    }
}
