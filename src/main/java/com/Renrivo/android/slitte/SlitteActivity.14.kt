package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.SensorEventListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.smartclient.EmailActionObject
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.utilities.logger.Log
import kotlin.math.roundToInt

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    var bottomNavigationView: BottomNavigationView? = null
    var centerIcon: ImageView? = null
    private var pbChaynsWebview: ProgressBar? = null
    private var currentSiteId: String? = null
    private var _colorMode: String? = null
    var chaynsSiteColorMode: ColorManager.MODE? = null
        private set
    private var chaynsSiteViewColor: String? = null
    private var chaynsSiteViewCreated = false
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var navigationManager: BaseNavigationManager? = null
    private var createChaynsSiteOnNextResumeBundle: Bundle? = null
    private var headers: HashMap<String, String>? = null
    private var forceSelectLocation = false
    private var activityPaused = false
    private var showNoSitesView = false
    private var locationColorMode = ColorManager.MODE.LIGHT

    fun setBottomNavigationBarColor() {
        var mode: ColorManager.MODE = SettingsManager.getINSTANCE().themeMode
        // A "PREF_DARK_MODE_TEST" entry, when present, overrides the theme mode from the settings
        // for the bottom bar colors.
        if (Preferences.exists(SlitteApp.appContext, "PREF_DARK_MODE_TEST")) {
            mode = when (Preferences.getPreference(SlitteApp.appContext, "PREF_DARK_MODE_TEST", false)) {
                true -> ColorManager.MODE.DARK
                else -> ColorManager.MODE.LIGHT
            }
        }
        val checkedColor: Int
        val uncheckedColor: Int

        // In the chayns app, checked and unchecked items are both white and the sliding panel
        // color is left unchanged.
        if (SlitteApp.isChaynsApp()) {
            checkedColor = Color.parseColor("#ffffff")
            uncheckedColor = Color.parseColor("#ffffff")
        } else {
            // Without a ColorManager instance the method returns before any tint is applied.
            val theme = ColorManager.getINSTANCE() ?: return
            val backgroundColor: Int
            val slidingColor: Int
            if (mode != ColorManager.MODE.DARK) {
                backgroundColor = Color.parseColor("#FFF9F9F9")
                slidingColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_dark_mode)
                checkedColor = theme.dialogButtonBackgroundActive
                uncheckedColor = Color.parseColor(if (SlitteApp.isHighTextContrastEnabled()) "#000000" else "#aaaaaa")
            } else {
                backgroundColor = theme.toolbar
                slidingColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_inactive_light_mode)
                checkedColor = theme.bodyText
                uncheckedColor = if (SlitteApp.isHighTextContrastEnabled()) {
                    Color.parseColor("#ffffff")
                } else {
                    Color.parseColor("#818181")
                }
            }

            // The bottom bar background is set in the callback, once the panel has taken its
            // sliding color.
            slidingQRScannerLayout?.setSlidingColor(backgroundColor, slidingColor, locationColorMode, Callback<Void> { bottomNavigationView?.setBackgroundColor(backgroundColor) })
        }

        // ColorStateList uses the first state set that matches, so state_checked must stay first.
        // Every other item, including disabled ones, gets uncheckedColor.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
                checkedColor,
                uncheckedColor,
                uncheckedColor,
                uncheckedColor

        )
        val myList = ColorStateList(states, colors)
        bottomNavigationView?.itemIconTintList = myList
        bottomNavigationView?.itemTextColor = myList
    }

    private var showLocationOutAnimation = false
    private var externalUrl: String? = null
    private var additionParam: String? = null

    /**
     * Scales the color's existing alpha and keeps RGB. For example, alpha 255 with ratio 0.5 gives
     * 127.5, which rounds to 128 (0x80).
     */
    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r: Int = Color.red(color)
        val g: Int = Color.green(color)
        val b: Int = Color.blue(color)
        val newColor = Color.argb(alpha, r, g, b)
        return newColor
    }

    private var checkTutorial = false
    private var lastBundle: Bundle? = null

    fun createChaynsSiteView(bundle: Bundle?) {
        Log.v(TAG, "createChaynsSiteView")
        if (bundle == null) return

        // If activity is paused, do not put any fragments in.
        if (activityPaused) {
            Log.v(TAG, "Opted out of createChaynsSiteView() because activity is paused.")
            return
        }
        // A bundle without an external URL is ignored before any field is changed.
        if (bundle.getString("INTENT_EXTRA_URL_EXTERN") == null) return
        lastBundle = bundle
        ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(bundle)
        externalUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN")
        additionParam = bundle.getString("TAPP_ADDITIONAL_PARAM")
        if (navigationManager?.isChaynsLocationFragmentCreated() == true) {
            // Counts as a different location when no site id is stored yet or the ids differ.
            // Reopening the same site turns off the in-animation.
            differentLocation = if (!TextUtils.isEmpty(currentSiteId)) {
                currentSiteId != bundle.getString("INTENT_SITEID")
            } else true
            if (!differentLocation) {
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
            }
        }
        showLocationOutAnimation = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_OUT", true)
        currentSiteId = bundle.getString("INTENT_SITEID")
        _colorMode = bundle.getString("INTENT_COLOR_MODE")
        chaynsSiteViewColor = bundle.getString("INTENT_MAIN_COLOR")
        // True for every tapp except the smart client tapp.
        val isMainLocation = bundle.getInt("INTENT_FRAGMENT_TAPPID") != smartClientTappId
        val myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(currentSiteId)
        // Colors from the bundle are used only when both color and mode are present. Otherwise
        // they come from push data, a design request or the app theme.
        if (chaynsSiteViewColor == null || _colorMode == null) {
            if (isMainLocation) {
                if (myChaynsPushData != null) {
                    chaynsSiteViewColor = "#" + myChaynsPushData.color
                    bundle.putString("INTENT_MAIN_COLOR", chaynsSiteViewColor)
                    setBackgroundColor(myChaynsPushData.colorMode.toString(), isMainLocation)
                } else {
                    if (SlitteApp.isChaynsApp()) sendChaynsSiteDesignRequest(currentSiteId) else {
                        chaynsSiteColorMode = ColorManager.getINSTANCE().mode
                        val colorInt = ColorManager.getINSTANCE().getColor(1f)
                        try {
                            // The mask drops the alpha byte and %06X zero-pads to six digits, so
                            // 0xFF0000FF becomes "#0000FF".
                            chaynsSiteViewColor = String.format("#%06X", 0xFFFFFF and colorInt)
                            setBackgroundColor(chaynsSiteColorMode?.ordinal.toString(), isMainLocation)
                            bundle.putString("INTENT_MAIN_COLOR", chaynsSiteViewColor)
                        } catch (e: Exception) {
                            Log.e(TAG, e, "createChaynsSiteView: String.format")
                        }
                    }
                }
            } else {
                chaynsSiteColorMode = ColorManager.MODE.LIGHT
                setBackgroundColor(_colorMode, isMainLocation)
            }
        } else {
            chaynsSiteColorMode = ColorManager.MODE.LIGHT
            setBackgroundColor(_colorMode, isMainLocation)
        }
        WebDialog.getInstance().setWebViewDialogServerUrl()
        // Saves whether the no-sites view was showing before it is hidden on the next line.
        checkTutorial = showNoSitesView
        setShowNoSitesView(false, true)

        noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION")
        login = bundle.getBoolean("INTENT_LOGIN")
        forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")
        headers = java.util.HashMap()
        // Throws if no LoginManager instance exists.
        val loginManager = LoginManager.getInstance()!!
        val webtoken = loginManager.getWebToken()
        if (headers != null) {
            if (webtoken != null) {
                headers!!["Authorization"] = "Bearer $webtoken"
            }
            headers!!["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)
            headers!!["chayns-login"] = if (login) "1" else "0"
        }
        // The URL is read again, and a null value returns before the fragment is shown.
        externalUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN")
        if (externalUrl == null) return
        bundle.putBoolean("INTENT_ASYNC_LOAD_URL", true)
        Log.v(TAG, "Opening location")
        handleLocationFragment(bundle)
        // Push is enabled automatically only for logged-in opens that don't opt out and have no
        // existing push entry for this site.
        if (login && !noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(currentSiteId)) {
            val pushContents = MyChaynsPushContents()
            pushContents.isEnabled = true
            pushContents.siteId = currentSiteId
            val enableMychaynsPush = MyChaynsPushData(pushContents)
            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(enableMychaynsPush, null)
        }
    }

    /**
     * While the activity is paused, the bundle is kept for the next resume, and a later call
     * replaces the kept one. A handled call clears it.
     */
    private fun handleLocationFragment(bundle: Bundle) {
        // If activity is paused, save the bundle for the next resume.
        if (activityPaused) {
            Log.v(TAG, "Opted out of handleLocationFragment() because activity is paused")
            createChaynsSiteOnNextResumeBundle = bundle
            return
        }
        createChaynsSiteOnNextResumeBundle = null
        // Writes externalUrl back so the fragment runnable reads the same URL that was stored on
        // the activity.
        bundle.putString("INTENT_EXTRA_URL_EXTERN", externalUrl)
        val showStickyNote = bundle.getBoolean("BUNDLE_STICKY_LOCATION", false)
        runOnUiThread(HandleLocationFragmentRunnable(this, showStickyNote, bundle))
    }

    private var smartClientTappUrl: String? = null
    /**
     * Runs only when logged in. An existing smart client fragment is shown again instead of being
     * recreated.
     */
    private fun openDavid3Location(show: Boolean = true, folderId: String? = null, params: String? = null) {
        val loginManager = LoginManager.getInstance()
        if (loginManager != null && loginManager.isLoggedIn()) {
            val tappId = smartClientTappId
            val davidFragment = navigationManager?.getFragmentById(tappId)
            if (davidFragment != null) {
                navigationManager?.showHideChaynsLocationFragment(tappId, true)
                onLocationAnimationInEnd()
            } else {
                val bundle = Bundle()
                bundle.putString("INTENT_EXTRA_TITLE", null)
                bundle.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
                bundle.putBoolean("INTENT_LOGIN", true)
                bundle.putString("TAPP_ID", null)
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                bundle.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
                bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                bundle.putBoolean("BUNDLE_STICKY_LOCATION", true)
                bundle.putString("INTENT_SITEID", "77892-10814")
                bundle.putInt("INTENT_FRAGMENT_TAPPID", tappId)
                smartClientTappUrl = smartClientTappUrl + SlitteApp.defaultServer
                var folderPath = ""
                var sParams = ""
                val url = smartClientTappUrl
                if (url != null) {
                    if (!TextUtils.isEmpty(params)) {
                        // The parameters are joined with "?" or "&" depending on whether the URL
                        // already has a query. For example, ".../tapp" with "id=5" gives "?id=5".
                        sParams = (if (!url.contains("?")) "?" else "&") + params
                    }
                    // The folder path is only added when the url has no query yet
                    if (!TextUtils.isEmpty(folderId) && !url.contains("?")) {
                        // Adds a slash only when one is missing, so ".../tapp" with folder "7"
                        // becomes ".../tapp/folders/7".
                        if (!url.endsWith("/")) folderPath = "/"
                        folderPath = folderPath + "folders/" + folderId
                    }
                }
                bundle.putString("INTENT_EXTRA_URL_EXTERN", smartClientTappUrl + folderPath + sParams)
                createChaynsSiteView(bundle)
                runOnUiThread { selectSmartClient() }
            }
        }
    }
    private fun handleOpenEmail(intent: Intent) {
        val mailId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID)
        val siteId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_SERVER_SITEID)
        val folderId: String? = intent.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_FOLDER_ID)
        // The extras are read before the intent is cleared, so a later getIntent() doesn't return
        // these notification extras again.
        setIntent(null)
        if (mailId != null && siteId != null && folderId != null) {
            // All three ids are required. Otherwise nothing is opened.
            Handler().postDelayed({ openEmail(siteId, folderId, mailId, null) }, 200)
        }
    }

    fun openEmail(siteId: String, folderId: String?, mailId: String?, type: String?) {
        LoginManager.getInstance()?.getPersonID()
        // smartClientTappUrl must be non-null here, or the !! throws. Afterwards it always ends
        // with "/".
        if (!smartClientTappUrl!!.endsWith("/")) {
            smartClientTappUrl = smartClientTappUrl + "/"
        }
        var emailUrl = "https://smartclient.example/smart-client/" + siteId + "/folders/" + folderId
        emailUrl = emailUrl + "?id=" + mailId
        val smartClientFragment: Fragment? = navigationManager?.getFragmentById(smartClientTappId)
        // If a smart client fragment exists, the mail goes to its web view. Otherwise the smart
        // client location is opened with the folder and an "id=" parameter.
        if (smartClientFragment is ChaynsLocationFragment) {
            runOnUiThread {
                val webView: ChaynsLocationWebView? = smartClientFragment.webView
                if (webView != null) {
                    val mailActionCallback = webView.mailActionCallback
                    // A registered mail action callback takes precedence over loading the URL.
                    if (mailActionCallback != null) {
                        val map = HashMap<String, Any>()
                        map["mailPush"] = EmailActionObject(siteId, mailId, folderId, type)
                        mailActionCallback.callback(map)
                    } else {
                        val map = HashMap<String, String>()
                        if (LoginManager.getInstance()?.getWebToken() != null) {
                            map["Authorization"] = "Bearer " + LoginManager.getInstance()?.getWebToken()
                        }
                        map["X-mychanys"] = "" + StaticMethods.getVersionCode(this@SlitteActivity)
                        webView.loadUrl(emailUrl, map)
                    }
                }
                // Switches to the smart client tab only when it isn't already visible.
                if (!isSmartClientVisible) {
                    selectSmartClient()
                }
            }
        } else {
            openDavid3Location(folderId = folderId, params = "id=$mailId")
        }
    }

    /**
     * The getter reads from the navigation manager, while the setter only stores
     * chaynsSiteViewCreated, so a set value isn't returned by get.
     */
    var isChaynsSiteViewCreated: Boolean
        get() = navigationManager?.isChaynsLocationFragmentCreated() ?: false
        set(created) {
            chaynsSiteViewCreated = created
        }

    fun onLocationAnimationInStart() {
        val chaynsLocationFragment = navigationManager?.chaynsLocationFragment
        if (chaynsLocationFragment != null && chaynsLocationFragment.isStickyLocation) {
        } else {
            centerIcon = navigationManager?.chaynsLocationFragment?.centerIcon
            centerIcon?.visibility = View.VISIBLE
        }
        getChaynsViewIcon(currentSiteId)
        chaynsSiteViewCreated = true
        // After 10 seconds the center icon and progress bar are hidden, whether or not loading has
        // finished.
        Handler(Looper.getMainLooper()).postDelayed({
            centerIcon?.visibility = View.GONE
            pbChaynsWebview?.visibility = View.GONE
        }, 10000)
    }

    var differentLocation = false
    private var noPushNotification = false
    private var login = false

    companion object {
        val TAG = SlitteActivity::class.java.simpleName

        private var instance: SlitteActivity? = null
    }
}
