package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.beacon.NewBeaconManager
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.sdk.login.tobit.models.UACGroup
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnGoogleApiClientConnectionFailed
import com.Renrivo.android.slitte.manager.AppCacheManager
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.BeaconHandler
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.FacebookSDKManager
import com.Renrivo.android.slitte.manager.FontManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.PaymentManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper
import com.Renrivo.android.slitte.utils.analytics.ChaynsExceptionParser
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.gms.analytics.ExceptionReporter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class SlitteApp : Application(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ColorManager.IColorInitialize, LifecycleObserver {
    override fun onCreate() {
        Log.v(TAG, "onCreate")
        super.onCreate()

        // assign context
        appContext = applicationContext
        // This is set before the observer is added, so the first ON_START after launch skips the
        // login check and only clears the flag.
        m_isAppStart = true

        // set lifecycleObserver
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Init logging
        LoggingManager.getINSTANCE()

        // check availability of play services
        checkGooglePlayAvailability()

        // clear cache, if environment has changed
        if (hasEnvironmentChanged(false)) {
            // clear chaynsPushDatas
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()

            // clear cache and reset timestamps
            clearCache()
            resetTimeStamps()
            // The stored version and language are written only after the push data, cache and
            // timestamps are cleared. If the process dies before this point, the next start clears
            // again.
            hasEnvironmentChanged(true)
        }

        // some default initialization
        FontManager.initialize()
        beaconManager = NewBeaconManager(appContext)

        // init beacon handler
        BeaconHandler.getInstance()

        // facebook initialization
        val facebookAppID = resources.getString(R.string.facebook_app_id)
        if (!TextUtils.isEmpty(facebookAppID)) {
            FacebookSDKManager.get(appContext).sdkInitialize()
        }

        // initialize ColorManager
        ColorManager.register(this)

        // initialize stetho
        if (isDebug) {
            FacebookSDKManager.get(appContext).stethoInitializeWithDefaults()
        }

        // init facebook access token
        LoginManager.getInstance()!!.initFBAccessToken()


        // store uacGroups from old preferences
        setUACGroupsFromOldSettings()

        // init tab manager
        TabManager.getINSTANCE()

        // initialize google analytics
        if (SettingsManager.getINSTANCE().gaIds != null) {
            if (SettingsManager.getINSTANCE().gaIds.size > 0) {
                AnalyticsHelper.setEnableAnalytics(true)
                AnalyticsHelper.setTrackingIds(SettingsManager.getINSTANCE().gaIds)
            }
        }

        // payment init
        if (PaymentManager.getINSTANCE().isAvailable) {
            PaymentManager.getINSTANCE().initialize(this)
        }

        // set exception parser of the analytics exception reporter
        val exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The parser is attached only when the default handler is the analytics ExceptionReporter.
        // Any other handler is left untouched.
        if (exceptionHandler is ExceptionReporter) {
            val parser = ChaynsExceptionParser()
            exceptionHandler.setExceptionParser(parser)
        }

        // google api client for location services
        googleApiClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build()

        // init AppCacheManager
        AppCacheManager.getINSTANCE()

        // ble person finder
        val enableBle = Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true)
        if (isChaynsApp && enableBle) {
            BlePersonFinderManager.get(this).startBle()
        }

        // WebView.setSafeBrowsingWhitelist exists only from API 27. Each entry is a host, and it
        // also covers its subdomains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val whitelist: MutableList<String> = ArrayList()
            whitelist.add("chayns-static.space")
            whitelist.add("chayns.net")
            whitelist.add("renrivo.com")
            whitelist.add("bootstrapcdn.com")
            whitelist.add("tsimg.space")
            whitelist.add("tsimg.cloud")
            whitelist.add("stripe.com")
            whitelist.add("stripe.network")
            whitelist.add("david3.de")
            try {
                // A null callback means the result of applying the list is not reported.
                WebView.setSafeBrowsingWhitelist(whitelist, null)
            }
            catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setSafeBrowsingWhitelist exception")
            }
        }

        // check play services availability
        isGooglePlayServicesAvailable

        // disable crash collection of the huawei services
        HuaweiMessageService.enableCrashCollection(false)

        // incrementStart -> for app review
        AppReviewManager.getInstance(this).incrementAppStart(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load during startup.
        MultiDex.install(this)
    }

    /**
     * Checks if the app has been updated or the language has changed
     *
     * @return true if clear cache is necessary
     */
    private fun hasEnvironmentChanged(_update: Boolean): Boolean {
        // check if app has been updated
        val appVersionCode = StaticMethods.getVersionCode(this)
        val oldAppVersionCode = Preferences.getPreference(this, "PREF_OLD_APP_VERSION", -1)
        // A missing entry (-1) counts as a change, so the first run always clears. A lower version
        // code after a downgrade alone does not trigger a refresh.
        var needsRefresh = appVersionCode > oldAppVersionCode || oldAppVersionCode == -1

        // check if language has changed
        val appLanguage = Locale.getDefault().displayLanguage
        val oldAppLanguage = Preferences.getPreference(this, "PREF_OLD_APP_LANGUAGE", null)
        if (oldAppLanguage == null || oldAppLanguage != appLanguage) {
            needsRefresh = true
        }

        // update version code and app language
        if (needsRefresh && _update) {
            Preferences.setPreference(this, "PREF_OLD_APP_VERSION", appVersionCode)
            Preferences.setPreference(this, "PREF_OLD_APP_LANGUAGE", appLanguage)
        }
        return needsRefresh
    }

    /**
     * get uac groups from old Preference "PREF_SETTINGS" and set in UTSession
     */
    private fun setUACGroupsFromOldSettings() {
        // PREF_SETTINGS is removed on every path below, so this migration runs at most once per
        // stored value, even for unparseable or incomplete JSON.
        val settings = Preferences.getPreference(appContext, "PREF_SETTINGS", null)
        if (settings != null) {
            // use uac groups from UTSession if available
            val session = LoginManager.getInstance()!!.tobitSession!!
            // UAC groups already in the session win, and the old values are discarded without
            // merging.
            if (session.uACGroups != null) {
                Preferences.setPreference(appContext, "PREF_SETTINGS", null)
                return
            }
            var settingsJSON: JSONObject? = null
            try {
                settingsJSON = JSONObject(settings)
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }
            if (settingsJSON == null) {
                Preferences.setPreference(appContext, "PREF_SETTINGS", null)
                return
            }
            val uacGroups = settingsJSON.optJSONObject("UACGroups")
            if (uacGroups == null) {
                Preferences.setPreference(appContext, "PREF_SETTINGS", null)
                return
            }
            val uacGroupsJsonArray = uacGroups.optJSONArray("Items")
            if (uacGroupsJsonArray == null) {
                Preferences.setPreference(appContext, "PREF_SETTINGS", null)
                return
            }
            val uacGroupsList = ArrayList<UACGroup>()
            for (i in 0 until uacGroupsJsonArray.length()) {
                // Entries that are not JSON objects are skipped. Missing GroupID becomes 0, and
                // missing Name becomes an empty string.
                val uacGroupJson = uacGroupsJsonArray.optJSONObject(i)
                        ?: continue
                val uacGroupID = uacGroupJson.optInt("GroupID")
                val groupName = uacGroupJson.optString("Name")
                // Groups without an Active field count as active.
                val uacGroupActive = uacGroupJson.optBoolean("Active", true)
                val uacGroup = UACGroup(uacGroupID, groupName, uacGroupActive)
                uacGroupsList.add(uacGroup)
            }

            // set uac groups to session
            val currentSession = LoginManager.getInstance()!!.tobitSession!!
            currentSession.uACGroups = uacGroupsList
            Preferences.setPreference(appContext, "PREF_SETTINGS", null)
        }
    }

    override fun onConnected(bundle: Bundle?) {}
    override fun onConnectionSuspended(i: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        EventBus.getInstance().post(OnGoogleApiClientConnectionFailed(connectionResult.errorCode))
    }

    override fun initializeColorManager() {
        var colorMode = SettingsManager.getINSTANCE().themeMode
        if (Preferences.exists(appContext, "PREF_DARK_MODE_TEST")) {
            // When the test preference exists at all, it overrides the site theme mode, even if it
            // is set to false (LIGHT).
            colorMode = if (Preferences.getPreference(appContext, "PREF_DARK_MODE_TEST", false)) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
        }
        ColorManager.initialize(defaultColorSchemeColor, colorMode)
    }

    // OnLifecycleEvent of ProcessLifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
        Log.d(TAG, "SlitteApp in background")
        isActivityInForeground = false

        // This stores the flag in memory and in preferences, so other components can read that the
        // app went to the background.
        isAppFromBackground(true)
        if (isChaynsApp) {
            SlitteActivity.getInstance()?.hideShowBubbleQR(true)
            SlitteActivity.getInstance()?.closeBadgesSocket()
            SlitteActivity.getInstance()?.slidingQRScannerLayout?.qrScannerDialog?.stopCamera()

            SlitteActivity.getInstance()?.let {
                it.showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, true)
                // The login comparison runs on both background and foreground. A mismatch with the
                // stored same-user flag re-triggers push registration off the main thread.
                if (it.isSamePerson != Preferences.getPreference(it, "PREF_INTERSOM_IS_SAME_USER", false)) {
                    TaskExecutor.executeAsynchronous {
                        startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration))
                    }
                }
            }
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        lastTimeAppForegrounded = System.currentTimeMillis()

        // check for login changes
        if (!m_isAppStart) {
            SlitteActivity.getInstance()?.let {
                it.showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, true)
                if (it.isSamePerson != Preferences.getPreference(it, "PREF_INTERSOM_IS_SAME_USER", false)) {
                    TaskExecutor.executeAsynchronous {
                        startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration))
                    }
                }
            }
        }
        if (m_isAppStart) {
            m_isAppStart = false
        }
        isActivityInForeground = true
        // The return value is discarded. The flag is then set to false for the foreground state.
        isAppFromBackground()
        isAppFromBackground(false)

        if (isChaynsApp) {
            SlitteActivity.getInstance()?.hideShowBubbleQR(false)
            if (LoginManager.getInstance()!!.isLoggedIn) {
                // Update Smart Client Status silently
                LoginManager.getInstance()!!.checkSmartClientStatus(true)
            }
            // The status is compared as last known, so it may still reflect the value from before
            // the silent check above.
            if (LoginManager.getInstance()?.isSmartClientActive == LoginManager.SmartClientStatus.ACTIVE) {
                LoginManager.getInstance()?.updateSmartClientBadges()
            }
        }
    }

    companion object {
        private val TAG = SlitteApp::class.java.name
        private const val SERVICE_UUID = "7a3e7a72-5bdb-405c-bc19-"
        lateinit var LIST_DEBUG_EXTRA_RAM: ArrayList<ByteArray>
        var currentScreenOrientation = -2
        @Volatile
        var currentTappId = -1
            /**
             * Access is synchronized and also volatile, so reads from background threads see the
             * latest tapp id.
             */
            @Synchronized get
            @Synchronized set
        var lastTimeAppForegrounded: Long = 0
            private set
        @Volatile
        var isActivityInForeground = false
            @Synchronized get
            private set
        var isReloadOnForeGround = false
        var serversMap: Map<String, String> = HashMap()
        var DAVID_SERVERS_LIST = "DAVID_SERVERS_LIST"
        var DAVID_SERVERS = "DAVID_SERVERS"
        @JvmStatic fun getAppContext() = appContext
        @get:JvmName("appContextValue")
        var appContext: Context? = null
            private set
        private var defaultServerSiteId: String? = null
        var isDeleteBeaconNoti = false
        /**
         * Get a flag to know if the beacon notification has been shown
         */
        var isShownBeaconNoti = false
            private set
        private var isChaynsAppCache: Boolean? = null
        var setupKey: String? = null
        @JvmStatic fun isPlayStream() = isPlayStream
        @JvmStatic fun setPlayStream(value: Boolean) { isPlayStream = value }
        @get:JvmName("isPlayStreamValue") @set:JvmName("setPlayStreamValue")
        var isPlayStream = false
        @JvmStatic fun isEnableSlidingQrScanner() = isEnableSlidingQrScanner
        @get:JvmName("isEnableSlidingQrScannerValue")
        var isEnableSlidingQrScanner: Boolean? = null
            get() {
                if (field == null) {
                    // This is loaded lazily from preferences. It defaults to isChaynsApp when
                    // nothing is stored, and after the first read it stays cached in memory.
                    field = Preferences.getPreference(appContext, "PREF_ENABLE_SLIDING_SCANNER", isChaynsApp)
                }
                return field
            }
            set(pEnableSlidingQrScanner) {
                field = pEnableSlidingQrScanner
                // Assigning null throws here, after the field has already been set to null.
                Preferences.setPreference(appContext, "PREF_ENABLE_SLIDING_SCANNER", pEnableSlidingQrScanner!!)
            }
        /**
         * Cache the webview version
         */
        private var webviewVersionCode: Long = 0
        /**
         * Map of tapp URL params
         */
        private var m_urlTappsParams: SparseArray<String>? = null
        /**
         * Map of tapp callbacks
         */
        private var m_urlTappsCallbacks: SparseArray<String>? = null
        var googleApiClient: GoogleApiClient? = null
            private set
        private var m_bIsSplashScreenGetSlitteData = false
        private var m_sDeviceLanguage: String? = null

        /**
         * Store app state to check if the app changed from background to foreground or vice versa
         */
        private var m_appFromBackground = false
        private var m_isAppStart = false
        var beaconManager: NewBeaconManager? = null
            private set

        @JvmStatic fun getAppModeSettings() = appModeSettings
        @get:JvmName("appModeSettingsValue")
        val appModeSettings: AppModeSettings
            get() {
                val strAppModeSettings = Preferences.getPreference(appContext, "PREF_SETTINGS_APP_MODE", null)
                if (strAppModeSettings != null) {
                    // When nothing is stored, a default AppModeSettings is returned. Each call
                    // parses anew, so changes to the returned object are not persisted.
                    return Gson().fromJson(strAppModeSettings, AppModeSettings::class.java)
                }
                return AppModeSettings()
            }

        fun isWebViewWithKnownCachingIssues(): Boolean {
            // webviewVersion strips the dots from the Chrome versionName, so "1.2.3" becomes 123.
            // The compared values are in that dotless form.
            val webviewVer = webviewVersion
            if (webviewVer == 750377067L) return true

            return if (webviewVer == 750377089L) true else webviewVer == 7503770101L
        }

        val isGooglePlayServicesAvailable: Boolean
            get() {
                val playservice = GoogleApiAvailability.getInstance() // Check google play services availability
                return playservice.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
            }

        val isDebug: Boolean
            get() {
                // The tested string is the fixed literal "release", so the result depends only on
                // that literal and not on the runtime build.
                val release = "release".lowercase(Locale.ROOT)
                return release.contains("hockeyapp") || release.contains("debug")
            }

        val isDevelopment: Boolean
            get() {
                val release = "release".lowercase(Locale.ROOT)
                return release.contains("debug")
            }

        val isBluetoothOn: Boolean
            get() {
                // A device without any Bluetooth adapter reports false before the BLE feature is
                // checked.
                val mBtAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false

                // check hardware
                val pm = appContext?.packageManager ?: return false
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false

                // check enabled state
                return mBtAdapter.isEnabled
            }

        @JvmStatic fun isChaynsApp() = isChaynsApp
        @get:JvmName("isChaynsAppValue")
        val isChaynsApp: Boolean
            get() {
                // The first result is cached for the process lifetime, including false when
                // appContext was still null at the first call.
                if (isChaynsAppCache != null) return isChaynsAppCache == true
                val res = appContext?.resources
                isChaynsAppCache = if (res == null) false else res.getInteger(R.integer.locationid) == 378
                return isChaynsAppCache == true
            }

        val isProductDevice: Boolean
            get() {
                // identify the test device, add marked devices to list
                // Google Pixel 3 -> f1b125f1ff77ad0c
                // Google Pixel 2 -> 53d7bd2622ba5996
                // Samsung Galaxy S10+ -> fcd53a4eac697e16
                // OnePlus 6 -> 3e60a972c6b1f52a
                return isKnownDeviceId("f1b125f1ff77ad0c", "534511bae34505b8", "", "fcd53a4eac697e16", "3e60a972c6b1f52a")
            }

        val isInstalledFromStore: Boolean
            get() {
                var installer: String? = null
                try {
                    // null -> Installed externally (e.g. APK)
                    // "com.android.vending" -> Installed from Google Play Store
                    // "com.amazon.venezia" -> Installed from Amazon App Store
                    installer = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Only the Play Store and the Amazon store count. Sideloaded installs and lookup
                // failures both give false.
                return if (installer != null) (installer.contains("com.android.vending")
                        || installer.contains("com.amazon.venezia")) else false
            }

        fun isGoogleApiClientConnected(): Boolean {
            return googleApiClient?.isConnected ?: false
        }

        fun isAppFromBackground(): Boolean {
            return m_appFromBackground
        }

        // store app status in settings
        fun setAppFromBackground(_value: Boolean) {
            m_appFromBackground = _value
            Preferences.setPreference(appContext, "PREF_APP_APP_FROM_BACKGROUND", _value)
        }

        private fun isAppFromBackground(_value: Boolean) {
            setAppFromBackground(_value)
        }

        val isHighTextContrastEnabled: Boolean
            get() {
                // reflection required
                val manager = appContext!!.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                val methods = manager.javaClass.methods
                try {
                    for (method in methods) {
                        if (method.name == "isHighTextContrastEnabled") {
                            val b = method.invoke(manager)
                            // A non-Boolean or null result counts as false. Only the first method
                            // with that name is invoked.
                            return if (b == null) false else b is Boolean && b
                        }
                    }
                }
                catch (ignore: IllegalAccessException) {}
                catch (ignore: InvocationTargetException) {}

                return false
            }

        val isTablet: Boolean
            get() {
                val res = appContext?.resources
                return res?.getBoolean(R.bool.isTablet) ?: false
            }

        fun setShowBeaconNoti(_value: Boolean) {
            isShownBeaconNoti = _value
        }

        /**
         * Get uac groups from UTSession
         */
        @get:JvmName("uACGroupsValue")
        val uACGroups: ArrayList<UACGroup>?
            get() = getUACGroups()
        fun getUACGroups(): ArrayList<UACGroup>? {
            return LoginManager.getInstance()!!.tobitSession!!.uACGroups
        }

        fun setMyChaynsMoreViewTapps(_moreViewTab: ArrayList<Tab>?) {
            myChaynsMoreViewTapps = _moreViewTab
        }

        fun getMyChaynsMoreViewTapps(): ArrayList<Tab>? {
            // A non-empty list set earlier is returned as is and is never rebuilt here. Only a
            // null or empty list triggers the computation below.
            if (myChaynsMoreViewTapps != null && myChaynsMoreViewTapps!!.size >= 1) return myChaynsMoreViewTapps

            val moreViewTapps = ArrayList<Tab>()

            // Tapps der Bottomnavigation
            val currentDuplicates = getMyChaynsBottomNavigationTapps(appContext!!.resources.getInteger(R.integer.general_group_tappid))
            // Wenn die BN nicht mehr als MaxItems hat, wird alles in der BN angezeigt.
            val hasMoreButton = currentDuplicates.size > maxNumberOfItems
            var indexExclude = maxNumberOfItems
            if (hasMoreButton) indexExclude = maxNumberOfItems - 1

            // Tapp -2 steht an erster Stelle, danach folgen alle Tapps ab indexExclude für die More-View
            TabManager.getINSTANCE()?.getTapp(-2)?.let { settingsTapp -> moreViewTapps.add(settingsTapp) }

            if (hasMoreButton) {
                for (i in indexExclude until currentDuplicates.size) {
                    // indexExclude can be -1 when maxNumberOfItems is 0. This guard skips that
                    // index.
                    if (i >= 0) {
                        moreViewTapps.add(currentDuplicates[i])
                    }
                }
            }

            return moreViewTapps
        }

        fun getScreenHeight(): Int {
            return Resources.getSystem().displayMetrics.heightPixels
        }

        /**
         * Returns the version code of the HMS service.
         *
         * @return The versioncode
         */
        fun getHuaweiServicesVersionCode(): Int {
            try {
                // Service available ?
                if (HuaweiMessageService.isHuaweiServicesAvailable()) {
                    return HuaweiMessageService.getHuaweiServicesVersionCode()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed getting HMS versioncode")
            }
            return -1
        }

        /**
         * used for first start app colors
         *
         * @return theme color or the color of the configured color scheme
         */
        val defaultColorSchemeColor: Int
            get() {
                // A site theme colour from settings wins. Otherwise the colorsheme resource picks
                // a fixed colour, with grey as the fallback.
                val sColorScheme = SettingsManager.getINSTANCE().themeColor ?: when (appContext!!.resources.getInteger(R.integer.colorsheme)) {
                    4 -> "#0055A4"
                    5 -> "#37913C"
                    6 -> "#AC0000"
                    7 -> "#836849"
                    8 -> "#ff811a"
                    9 -> "#5E4883"
                    10 -> "#707FAF"
                    11 -> "#009EE0"
                    else -> "#6E6E6E"
                }
                // A stored PREF_COLOR_TEST value overrides the computed colour.
                return Preferences.getPreference(appContext, "PREF_COLOR_TEST", Color.parseColor(sColorScheme))
            }
        val chaynsAppStatusbarColor: Int
            get() {
                return try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Transparent
                        Color.argb(0f, 1f, 1f, 1f)
                    }
                    else {
                        ContextCompat.getColor(appContext!!, R.color.chayn_app_statusbar_color)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    // On failure this falls back to the resource colour, or 0 (transparent black)
                    // without a context.
                    if (appContext != null) {
                        ContextCompat.getColor(appContext!!, R.color.chayn_app_statusbar_color)
                    } else 0
                }
            }

        val statusBarHeight: Int
            get() {
                val resourceId = appContext!!.resources.getIdentifier("status_bar_height", "dimen", "android")
                // getIdentifier returns 0 when the dimension is unknown, so 0 height is returned
                // then.
                return if (resourceId > 0) {
                    appContext!!.resources.getDimensionPixelSize(resourceId)
                }
                else 0
            }

        /**
         * @return navigation bar height, 0 if there is no navigation bar
         */
        @JvmStatic fun getNavigationBarHeight() = navigationBarHeight
        @get:JvmName("navigationBarHeightValue")
        val navigationBarHeight: Int
            get() {
                var resourceId = appContext?.resources?.getIdentifier("navigation_bar_height", "dimen", "android") ?: 0
                return if (resourceId > 0 && hasNavigationBar(appContext)) {
                    // The resource id is reused as the variable, and it is replaced by the pixel
                    // size. The raw id is kept only if resources vanished in between.
                    resourceId = appContext?.resources?.getDimensionPixelSize(resourceId) ?: resourceId
                    resourceId
                } else {
                    0
                }
            }

        /**
         * Get version code of the chrome package.
         *
         * @return the parsed number from the version string with the dots removed, 0 if not available
         */
        val webviewVersion: Long
            get() {
                val pm = appContext!!.packageManager
                try {
                    // get version
                    val chromeVersion = pm.getPackageInfo("com.android.chrome", 0).versionName

                    // Remove dots and blanks before parsing
                    webviewVersionCode = chromeVersion.replace(".", "").trim { it <= ' ' }.toLong()
                }
                catch (e: Exception) {
                    // not installed
                    webviewVersionCode = 0
                }
                return webviewVersionCode
            }

        /**
         * Check if dark mode is enabled
         *
         * @param context Current already used context -> will use the app context if null!
         * @return false if not chayns app or the system color mode has been disabled, otherwise the system night mode
         */
        fun isDarkModeOn(context: Context?): Boolean {
            var ctx = context ?: appContext
            if (ctx != null) {
                // use intercom thread activity if it is shown
                if (ctx is SlitteActivity) {
                    // The intercom thread screen's configuration is used when it is shown over
                    // SlitteActivity, so its night mode decides.
                    val intercomThreadActivity = IntercomThreadActivity.getInstance()
                    if (intercomThreadActivity != null && intercomThreadActivity.isShown) {
                        ctx = intercomThreadActivity
                    }
                }

                // The preference is read through appContext even when a different context was
                // passed. Non-chayns apps always report light.
                if (isChaynsApp && Preferences.getPreference(appContext, "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                    // return system color mode
                    val currentNightMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    return currentNightMode == Configuration.UI_MODE_NIGHT_YES
                }
            }
            return false
        }

        fun isDeviceRotationEnabled(activity: Activity?): Boolean {
            return if (activity != null) {
                try {
                    // 1 means auto-rotate is on. A missing setting counts as off.
                    val currentRotationModus = Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION)
                    currentRotationModus == 1
                } catch (e: Settings.SettingNotFoundException) {
                    return false
                }
            } else false
        }

        fun getNavigationBarOffset(activity: Activity): Int {
            var isMaxNavigationBar = false
            // The height is converted to dp. A bar of 40dp or more counts as the large navigation
            // bar.
            val navBarHeight = navigationBarHeight.toFloat() / activity.resources.displayMetrics.density
            if (navBarHeight.toInt() >= 40) {
                isMaxNavigationBar = true
            }

            // Google Pixel devices without the large navigation bar
            if (Build.MANUFACTURER != null && Build.MANUFACTURER == "Google" && Build.MODEL.contains("Pixel", ignoreCase = true)) {
                if (!isMaxNavigationBar) {
                    // Only Google Pixel devices with the smaller bar get an 18dp offset, in
                    // pixels. All others get 0.
                    return (18 * activity.resources.displayMetrics.density).toInt()
                }
            }

            return 0
        }

        fun setActivityRotation(activity: Activity?) {
            if (activity != null) {
                if (isDeviceRotationEnabled(activity)) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    // LOCKED keeps the current orientation instead of forcing portrait.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                }
            }
        }

        /**
         * Change statusbar_icon color to dark or light
         *
         * @param activity
         * @param dark true -> dark / false -> light
         */
        fun setStatusBarTextColor(activity: Activity?, dark: Boolean) {
            if (activity == null) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = activity.window.decorView

                // The flag is changed on the UI thread. Other systemUiVisibility bits are kept by
                // OR and AND-NOT.
                activity.runOnUiThread {
                    if (dark) {
                        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }
                }
            }
        }

        /**
         * Sets the color for the statusbar
         *
         * @param activity the activity to set the status bar color
         * @param  _darkMode check if app is in dark mode
         */
        fun setStatusBarColor(activity: Activity?, _darkMode: Boolean) {
            if (activity == null) {
                return
            }

            // site toolbar color
            var statusBarColor = ColorManager.getINSTANCE().toolbar

            // chayns app uses the fragment background color
            if (isChaynsApp) {
                statusBarColor = if (_darkMode) {
                    ContextCompat.getColor(activity, R.color.fragment_background_dark_mode)
                } else {
                    ContextCompat.getColor(activity, R.color.fragment_background_light_mode)
                }
            }

            SlitteApp.setStatusBarColor(activity, statusBarColor)
        }

        /**
         * Sets the color for the statusbar
         *
         * @param activity the context to set the status bar color
         * @param i        the color to set as int
         */
        fun setStatusBarColor(activity: Activity?, i: Int) {
            if (activity == null) {
                return
            }

            // light status bar icons are not available below API 23
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 the status bar icons cannot be made dark, so black is forced to
                // keep the light icons readable. The requested colour is ignored there.
                Handler(Looper.getMainLooper()).post {
                    activity.window.statusBarColor = Color.BLACK
                }
            }
            else {
                Handler(Looper.getMainLooper()).post {
                    activity.window.statusBarColor = i
                }
            }
        }

        /**
         * Sets the navigation bar color
         *
         * @param activity the context to set the navigation bar color
         * @param darkMode check if app is in darkMode
         */
        fun setNavigationBarColor(activity: Activity, darkMode: Boolean) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            val currentVisibility: Int

            // default bottom container color
            var currentBackgroundColor = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_light_mode)
            if (isChaynsApp && darkMode) {
                // Dark mode clears every systemUiVisibility flag, not only the light navigation
                // bar flag. Any other flags set on the decor view are lost here.
                currentVisibility = 0x00000000
                currentBackgroundColor = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_dark_mode)
            }
            else {
                currentVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            activity.window.decorView.systemUiVisibility = currentVisibility
            activity.window.navigationBarColor = currentBackgroundColor
        }

        /**
         * Checks if google play services are available
         *
         * @return boolean Service available or not
         */
        fun checkGooglePlayAvailability(): Boolean {
            // Check googlePlay services available
            val googlePlayAvailabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
            if (googlePlayAvailabilityCode == ConnectionResult.SUCCESS) {
                return true
            }
            if (m_isAppStart) {
                Log.w(TAG, "Missing Google Play Services")
            }
            return false
        }

        /**
         * Opens a given url in a custom chrometab
         *
         * @param context   the Context to create the customtab intent
         * @param addBundle true -> add the authorization header
         * @param url       the url to load
         */
        fun openCustomTabIntent(context: Context?, addBundle: Boolean, url: String?) {
            if (context == null || TextUtils.isEmpty(url) || appContext == null) {
                Log.e(TAG, "openCustomTabIntent - missing params")
                return
            }
            val logData = LogData()
                    .add("url", url)
                    .add("addBundle", addBundle)
            try {
                // initialize a CustomTabIntentActivity
                val builder = CustomTabsIntent.Builder(null)
                builder.setToolbarColor(ColorManager.getINSTANCE().toolbar)
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_arrow_back))
                builder.setShowTitle(true)
                builder.addDefaultShareMenuItem()
                builder.enableUrlBarHiding()
                val intent = builder.build()

                // add authorization token
                if (addBundle && LoginManager.getInstance()!!.webToken != null) {
                    val headers = Bundle()
                    headers.putString("Authorization", "Bearer " + LoginManager.getInstance()!!.webToken)
                    // Custom tabs pass this Bundle as extra request headers, and only on the first
                    // load of the URL.
                    intent.intent.putExtra("com.android.browser.headers", headers)
                }

                // Nothing is opened when no browser package is found. There is no error and no
                // fallback intent.
                val browser = getDefaultBrowser()
                // use defined browser if available
                if (browser != null) {
                    intent.intent.setPackage(browser)
                    intent.launchUrl(context, Uri.parse(url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed openCustomTabIntent", logData)
            }
        }

        /**
         * Reset all timestamps.
         */
        fun resetTimeStamps() {
            TabManager.getINSTANCE().setTimestamp(0)
            Preferences.setPreference(appContext, "background_picture_timestamp", 0)
            Preferences.setPreference(appContext, "PREF_ALBUMS_TIMESTAMP", 0)
            Preferences.setPreference(appContext, "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0)
            Preferences.setPreference(appContext, "app_background_timestamp", 0)
            Preferences.setPreference(appContext, "PREFERENCES_LAST_CHECKIN_TIMESTAMP", 0)
            Preferences.setPreference(appContext, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", 0)
            Preferences.setPreference(appContext, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", 0)
            Preferences.setPreference(appContext, "splashscreen_picture_timestamp", 0)
            Preferences.setPreference(appContext, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS", 0)
            Preferences.setPreference(appContext, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS", 0)
        }

        /**
         * Delete all data inside the given directory.
         *
         * @param _dir the directory whose data should be deleted
         * @return int - the number of deleted elements
         */
        private fun clearCacheFolder(_dir: File): Int {
            var deletedElements = 0
            if (_dir.isDirectory) {
                try {
                    val childs = _dir.listFiles()
                    for (element in childs) {
                        if (element.isDirectory) {
                            deletedElements += clearCacheFolder(element)
                        }
                        // Subdirectories are emptied first so that delete() can succeed on them.
                        // The count includes both files and directories removed.
                        if (element.delete()) {
                            deletedElements++
                        }
                    }
                } catch (e: Exception) {
                    val message = String.format("Failed to delete cache folder, error %s", e.message)
                    Log.e(TAG, message)
                }
            }
            return deletedElements
        }

        /**
         * Deletes all cached data like WebView cache.
         */
        fun clearCache() {
            // api check
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return
            }

            // dataDir is available from API >= 24
            try {
                // clear /app_webview/Service Worker/
                var folder = File(appContext!!.dataDir.path + "/app_webview/Service Worker/")
                clearCacheFolder(folder)

                // clear cache
                folder = appContext!!.cacheDir
                clearCacheFolder(folder)
            } catch (e: Exception) {
                Log.e(TAG, e, "Failed to clean the cache")
            }
        }

        /**
         * Checks the installed version against the minimum version that the site settings ask for;
         * false (and a warning in the log) when the app is older.
         */
        fun checkVersion(): Boolean {
            val minVersionCode = SettingsManager.getINSTANCE().versionInfo?.minVersionCode ?: return true
            val versionCode = StaticMethods.getVersionCode(appContext)
            if (versionCode < minVersionCode) {
                Log.w(TAG, "app version is older than the site's minimum", LogData().add("versionCode", versionCode).add("minVersionCode", minVersionCode))
                return false
            }
            return true
        }

        fun isSplashscreenGetSlitteData(): Boolean {
            return m_bIsSplashScreenGetSlitteData
        }

        fun setIsSplashscreenGetSlitteData(_value: Boolean) {
            m_bIsSplashScreenGetSlitteData = _value
        }

        /**
         * Throws an exception.
         */
        @Throws(Throwable::class)
        fun createException() {
            Log.v(TAG, "createException")
            // This always throws, and can be used to test crash reporting.
            throw NullPointerException()
        }

        /**
         * Check if user is in UAC groups of admins / developers
         *
         * @return true if debug app or user is developer
         */
        fun canWebViewDebugging(): Boolean {
            val debug = isDebug

            // uac groups available
            val uacGroups = getUACGroups()
            if (uacGroups != null) {
                if (uacGroups.size > 0) {
                    // iterate all uac groups
                    for (uacGroup: UACGroup in uacGroups) {
                        // Membership in group 22847 or any group named "Developers", in any case,
                        // enables debugging even in non-debug builds. The Active flag is not
                        // checked.
                        if (uacGroup.groupID == 22847 || uacGroup.groupName.equals("Developers", ignoreCase = true)) {
                            return true
                        }
                    }
                }
            }
            return debug
        }

        /**
         * Check = given group id exists in uac groups
         *
         * @param _uacGroupID id of uac group
         * @param _checkActive true if the group must not only be in groupID list also has to have set active == true
         * @return true if user is in group
         */
        @JvmOverloads
        fun isInUACGroup(_uacGroupID: Int, _checkActive: Boolean = false): Boolean {
            // uac groups not set
            val uacGroups = getUACGroups()
            if (uacGroups == null || uacGroups.size <= 0) {
                return false
            }

            // iterate groups
            for (uacGroup: UACGroup in uacGroups) {
                if (uacGroup.groupID == _uacGroupID) {
                    if (_checkActive) {
                        // With _checkActive set, the first entry with the id decides, so an
                        // inactive first duplicate returns false.
                        return uacGroup.isActive
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Check = given group name exists in uac groups
         *
         * @param _uacGroup group name of uac group
         * @return true if user is in group
         */
        fun isInUACGroup(_uacGroup: String?): Boolean {
            // uac groups not set
            val uacGroups = getUACGroups()
            if (uacGroups == null || uacGroups.size <= 0) {
                return false
            }

            // iterate groups
            for (uacGroup: UACGroup in uacGroups) {
                // The name comparison ignores case. A null name never matches.
                if (uacGroup.groupName.equals(_uacGroup, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Return tapp callbacks
         *
         * @param tappId the tapp index to use
         * @return the callbacks
         */
        fun getTappCallbacks(tappId: Int): String? {
            // SparseArray.get returns null for an unknown id, so a missing entry and a missing map
            // both give null.
            return if (m_urlTappsCallbacks == null) null else m_urlTappsCallbacks!![tappId]
        }

        /**
         * Remove all callbacks
         *
         * @param tappId the tapp index to use
         */
        fun removeTappCallbacks(tappId: Int) {
            if (m_urlTappsCallbacks == null) {
                return
            }
            m_urlTappsCallbacks!!.delete(tappId)
        }

        /**
         * add a tapp callback, multiple callbacks are separated by ";"
         *
         * @param tappId the tappID -> internal id to use
         * @param callback the callback
         */
        fun addTappCallback(tappId: Int, callback: String) {
            if (m_urlTappsCallbacks == null) {
                m_urlTappsCallbacks = SparseArray()
            }

            // check tapp callbacks for existing entry
            val oldParam = m_urlTappsCallbacks?.get(tappId)
            if (oldParam == null) {
                m_urlTappsCallbacks?.put(tappId, callback)
            } else {
                // Callbacks accumulate joined by ";". For example, "a" then "b" gives "a;b".
                // Duplicates are not filtered here.
                m_urlTappsCallbacks?.put(tappId, "$oldParam;$callback")
            }
        }

        /**
         * Return tapp url params
         *
         * @param _tappID the tapp index to use
         * @return the url params
         */
        fun getTappURLParam(_tappID: Int): String? {
            return if (m_urlTappsParams == null) null else m_urlTappsParams!![_tappID]
        }

        /**
         * Remove all url params
         *
         * @param _tappID the tapp index to use
         */
        fun removeTappURLParam(_tappID: Int) {
            if (m_urlTappsParams == null) {
                return
            }
            m_urlTappsParams!!.delete(_tappID)
        }

        /**
         * Add a tapp url param
         *
         * @param _tappID the tappID -> internal id to use
         * @param _param the url param
         */
        fun addTappURLParam(_tappID: Int, _param: String?) {
            val oldParam = getTappURLParam(_tappID)

            // verify if the parameter is already in list
            if (oldParam != null) {
                // The duplicate test strips "?" and "&" and does a substring match. For example,
                // stored "?x=1&y=2" becomes "x=1y=2", so a new "&y=2" is skipped. A shorter value
                // that happens to be contained, such as "x=1" against stored "x=10", is also
                // skipped.
                val oldParamClean = oldParam.replace("?", "").replace("&", "")

                // Prevent parameters doubled
                val paramClean = _param?.replace("?", "")?.replace("&", "")
                if (paramClean != null && oldParamClean.contains(paramClean)) {
                    return
                }
            }

            // check if list has been initialized
            if (m_urlTappsParams == null) {
                m_urlTappsParams = SparseArray()
            }
            var filteredParam = _param

            // link starts with param -> remove ? or &
            if ((_param?.length ?: 0) > 0) {
                // One leading "?" or "&" is removed, so both "?a=1" and "&a=1" are stored as
                // "a=1".
                if (filteredParam != null && filteredParam.startsWith("?")) {
                    filteredParam = filteredParam.substring(1)
                }
                if (filteredParam != null && filteredParam.startsWith("&")) {
                    filteredParam = filteredParam.substring(1)
                }
            }

            // check tapp params for existing entry
            val tappURLParam = m_urlTappsParams?.get(_tappID)
            if (tappURLParam == null) {
                m_urlTappsParams?.put(_tappID, filteredParam)
            }
            else {
                // Params are joined with "&". For example, "a=1" then "b=2" gives "a=1&b=2". A
                // null param is appended as the text "null".
                m_urlTappsParams?.put(_tappID, "$tappURLParam&$filteredParam")
            }
        }

        /**
         * Sets the current screen orientation.
         *
         * @param lastActivity The last/current shown activity. Used only if the value is -2, it will restore the default rotation mode
         * @param _value       The new value
         */
        fun setCurrentScreenOrientation(lastActivity: Activity?, _value: Int) {
            // Only if lastActivity is not null
            if (lastActivity != null) {
                // -2 -> restore activity rotation
                if (_value == -2) {
                    // -2 is the marker for following the system auto-rotate setting again. Any
                    // other value is only stored.
                    setActivityRotation(lastActivity)
                }
            }
            // Store value
            currentScreenOrientation = _value
        }

        private fun isKnownDeviceId(vararg _knownDeviceId: String?): Boolean {
            // Empty and null ids are skipped, so an empty entry can never match. The comparison
            // ignores case.
            if (_knownDeviceId.isEmpty()) return false
            val androidUUID = DeviceIdentifier.getDeviceIdentifier(appContext)
            if (androidUUID != null && androidUUID.isNotEmpty()) {
                for (deviceId in _knownDeviceId) {
                    if (deviceId != null && deviceId.isNotEmpty() && androidUUID.equals(deviceId, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Returns the static ColorScheme id based on the site theme color
         */
        fun getColorSchemeID(color: Int): Int {
            // The mask drops the alpha byte so any opacity of the same RGB matches. For example,
            // 0xFF0055A4 becomes "#0055A4". Six uppercase digits are always produced, and the
            // case-insensitive compare lets "#ff811a" match too.
            val themeColor = String.format("#%06X", 0xFFFFFF and color)
            if (themeColor.equals("#0055A4", ignoreCase = true)) {
                return 4
            }
            if (themeColor.equals("#37913C", ignoreCase = true)) {
                return 5
            }
            if (themeColor.equals("#AC0000", ignoreCase = true)) {
                return 6
            }
            if (themeColor.equals("#836849", ignoreCase = true)) {
                return 7
            }
            if (themeColor.equals("#ff811a", ignoreCase = true)) {
                return 8
            }
            if (themeColor.equals("#5E4883", ignoreCase = true)) {
                return 9
            }
            if (themeColor.equals("#707FAF", ignoreCase = true)) {
                return 10
            }
            // Any colour not in the list maps to scheme 1. This id is not one of the 4 to 11
            // values that defaultColorSchemeColor resolves from R.integer.colorsheme.
            return if (themeColor.equals("#009EE0", ignoreCase = true)) {
                11
            } else 1
        }

        /**
         * Sleep the thread for a given delay
         *
         * @param delay the sleep timer in [ms]
         */
        fun sleep(delay: Int) {
            try {
                // An interrupt ends the sleep early, and the thread's interrupt flag stays
                // cleared.
                Thread.sleep(delay.toLong())
            }
            catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Create the serviceUuid based on the current setup key
         *
         * @return the current created service uuid
         */
        fun bleServiceUuid(): String? {
            var uuid: String? = null
            if (setupKey != null) {
                if (setupKey!!.length == 6) {
                    // The prefix holds the first four UUID groups (24 characters, dashes
                    // included). The six-character setup key becomes the last group of 12 hex
                    // digits. For example, "ABCDEF" gives "414243444546", which makes a
                    // 36-character UUID string. Any key that is not exactly six characters, and a
                    // null key, yield null.
                    uuid = SERVICE_UUID + convertStringToAscii(setupKey)
                }
            }
            return uuid
        }

        private fun convertStringToAscii(value: String?): String {
            val sbu = StringBuilder()

            // iterate over value
            val chars = value!!.toCharArray()
            for (c in chars) {
                // Each char is written as its code in hex with no padding. Only ASCII letters and
                // digits from 0x10 upward give exactly two digits each, which the 12-digit last
                // group needs.
                sbu.append(Integer.toHexString(c.code))
            }
            return sbu.toString()
        }

        fun hasNavigationBar(context: Context?): Boolean {
            val statusBarHeight = statusBarHeight
            val outSize = Point()
            val realSize = Point()

            //get window
            val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            //get app window size
            wm.defaultDisplay.getSize(outSize)

            //get screen size
            wm.defaultDisplay.getRealSize(realSize)

            //hasNavBar if (Device Height - Screen Height) > statusBarHeight
            return realSize.y - outSize.y > statusBarHeight
        }

        fun getScreenWidth(): Int {
            return Resources.getSystem().displayMetrics.widthPixels
        }

        fun getMyChaynsBottomNavigationTapps(_defaultGroupID: Int?): ArrayList<Tab> {
            val myChaynsBottomNavigationTapps = ArrayList<Tab>()
            val context = appContext

            // first tapp of the default group
            if (_defaultGroupID != null) {
                val groupTapp = TabManager.getINSTANCE().findFirstTappInGroup(_defaultGroupID)
                if (groupTapp != null) {
                    myChaynsBottomNavigationTapps.add(0, groupTapp)
                }
            }

            // david3 tapp (if allowed)
            if (Preferences.getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                val david3Tapp = Tab()
                david3Tapp.tappID = appContext!!.resources.getInteger(R.integer.david3_tappid)
                // This throws when appContext is null, although the preference read above
                // tolerates a null context.
                david3Tapp.text = context!!.getString(R.string.smartclient_inbox)
                david3Tapp.icon = "fa-inbox-in"
                david3Tapp.iconStyle = 1
                myChaynsBottomNavigationTapps.add(david3Tapp)
            }

            TabManager.getINSTANCE().getTapp(251441)?.let { tapp ->
                myChaynsBottomNavigationTapps.add(tapp)
            }

            TabManager.getINSTANCE().getTapp(250357)?.let { tapp ->
                myChaynsBottomNavigationTapps.add(tapp)
            }

            val normalTapp250359 = TabManager.getINSTANCE().getTapp(250359)

            // chayns tapp
            val settingsTapp = Tab()
            // The -600 tab built here is never added to the list. Only its tappID is overwritten
            // from tapp -2.
            settingsTapp.tappID = -600
            settingsTapp.icon = "ts-chayns"

            val currentSettingsTapp = TabManager.getINSTANCE().getTapp(-2)
            if (currentSettingsTapp != null) {
                settingsTapp.tappID = currentSettingsTapp.tappID
            }
            // Tapp -2 and tapp 250359 swap positions depending on the david3 flag. With david3
            // available, -2 comes first.
            if (Preferences.getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                if (currentSettingsTapp != null) {
                    myChaynsBottomNavigationTapps.add(currentSettingsTapp)
                }
                if (normalTapp250359 != null) {
                    myChaynsBottomNavigationTapps.add(normalTapp250359)
                }
            } else {
                if (normalTapp250359 != null) {
                    myChaynsBottomNavigationTapps.add(normalTapp250359)
                }
                if (currentSettingsTapp != null) {
                    myChaynsBottomNavigationTapps.add(currentSettingsTapp)
                }
            }

            // Standorte
            TabManager.getINSTANCE().getTapp(394940)?.let { nearSites ->
                nearSites.text = context!!.getString(R.string.moretabs_near_sites)
                nearSites.icon = "fa-map-marker-alt"
                nearSites.iconStyle = 0
                myChaynsBottomNavigationTapps.add(nearSites)
            }

            // the settings tab
            val settingTab = Tab()
            // The settings tab is always appended last, so it falls into the more view whenever
            // the bar overflows.
            settingTab.tappID = -600
            settingTab.text = context?.getString(R.string.settings)
            settingTab.iconStyle = 0
            settingTab.icon = "fa-cog"
            myChaynsBottomNavigationTapps.add(settingTab)

            val display = Point()

            //get screen size
            SlitteActivity.getInstance()!!.windowManager.defaultDisplay.getSize(display)
            screenWidth = display.x
            val scale = Resources.getSystem().displayMetrics.density
            minItemWidth = (70 * scale).toInt()
            restSpace = screenWidth - minItemWidth * myChaynsBottomNavigationTapps.size
            // The item limit is how many 70dp slots fit across the window. For example, a 1080px
            // window at density 2.625 gives minItemWidth 183 and 1080 / 183 = 5.9, so 5 items.
            // restSpace goes negative when more tapps exist than fit.
            maxNumberOfItems = (screenWidth.toFloat() / minItemWidth.toFloat()).toInt()
            return myChaynsBottomNavigationTapps
        }

        private var screenWidth = 0
        private var minItemWidth = 0
        private var restSpace = 0
        var maxNumberOfItems = 0
            private set
        private var myChaynsMoreViewTapps: ArrayList<Tab>? = null

        /**
         * Get the ChaynsUserAgent (normally used by the embedded browsers)
         *
         * @param is_mychayns true -> use mychayns useragent / false -> chayns user agent
         * @return the complete user agent string like "mychayns/1481894700274 (App; 378; 421-10060) internal"
         */
        fun getUserAgent(is_mychayns: Boolean): String {
            val userAgent = StringBuilder()
            userAgent.append(if (is_mychayns) "mychayns/" else "chayns/")
            userAgent.append(StaticMethods.getVersionCode(appContext))
            userAgent.append(" (App; ")
            userAgent.append(appContext!!.resources.getInteger(R.integer.locationid))
            userAgent.append("; ") // locationId
            userAgent.append(siteID) // siteId
            userAgent.append(")")

            // internal -> only debug app
            if ("release".contains("hockeyapp") || "release".contains("debug")) {
                userAgent.append(" internal")
            }
            return userAgent.toString()
        }

        /**
         * Get the David3 UserAgent (normally used by the embedded browsers)
         *
         * @param includeInternal true -> append internal
         * @return the complete user agent string like "david3smartclient/XXXX (App; Samsung Galaxy S10+; Android 11; Build XXXX) internal"
         */
        fun getDavid3UserAgent(includeInternal: Boolean): String {
            // The same number appears both as the client version and as the build.
            val release = 1073

            val sb = StringBuilder()
            sb.append("david3smartclient/")
            sb.append(release)
            sb.append(" ")
            sb.append("(App; ")
            sb.append(deviceName)
            sb.append("; Android ")
            sb.append(Build.VERSION.RELEASE)
            sb.append("; ")
            sb.append("Build ")
            sb.append(release)
            sb.append(")")

            // internal -> only debug app
            if (includeInternal && ("release".contains("hockeyapp") || "release".contains("debug"))) {
                sb.append(" internal")
            }
            return sb.toString()
        }

        /**
         * Create FAIcon as Bitmap for Smartclient
         *
         * @param _iconName the icon name list -> "fa-user  fa-users-cog"
         * @return Bitmap
         */
        fun faIconAsBitmap(_iconName: String?, withShadowEnabled: Boolean, iconStyle: Iconify.FAIconStyle?): Bitmap? {
            var fontIconBitmap: Bitmap? = null
            try {
                // create icon bitmap space with calculated values
                val resources = appContext!!.resources
                val iconDrawableSize = resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_width)
                fontIconBitmap = Bitmap.createBitmap(iconDrawableSize, iconDrawableSize, Bitmap.Config.ARGB_8888)

                // get fa icon
                val fontIcon = FAIconManager.getInstance(appContext).getFAIcon(_iconName)

                // Check colors
                var textColor = Color.WHITE
                // Chayns apps always draw white icons. Other apps use the body text colour, or
                // black or white in high-contrast mode.
                if (!isChaynsApp) {
                    var colorMode = SettingsManager.getINSTANCE().themeMode
                    if (Preferences.exists(appContext, "PREF_DARK_MODE_TEST")) {
                        colorMode = if (Preferences.getPreference(appContext, "PREF_DARK_MODE_TEST", false)) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
                    }
                    textColor = if (colorMode == ColorManager.MODE.DARK) {
                        //for contrast mode always black
                        if (isHighTextContrastEnabled) Color.BLACK else ColorManager.getINSTANCE().bodyText // use site body text color
                    }
                    else {
                        //for contrast mode keep white
                        if (isHighTextContrastEnabled) Color.WHITE else ColorManager.getINSTANCE().bodyText
                    }
                }

                // create icondrawable based on icon string, see dimens.xml
                val iconDrawable = FAIconManager.getInstance(appContext).getIconDrawable(appContext, fontIcon, iconStyle, resources.getDimension(R.dimen.bottom_navigation_icon_width).toInt(), resources.getDimension(R.dimen.bottom_navigation_icon_height).toInt(), textColor, withShadowEnabled, 0)
                // On any failure the blank bitmap created above is returned if allocation
                // succeeded, otherwise null.
                iconDrawable.draw(Canvas(fontIconBitmap))
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            return fontIconBitmap
        }

        /**
         * capitalize lowercase strings
         *
         * @param _str the string to convert
         * @return the converted string
         */
        private fun capitalize(_str: String): String {
            if (TextUtils.isEmpty(_str)) {
                return _str
            }
            val chars = _str.toCharArray()
            var found = false
            val sbu = StringBuilder()
            for (c in chars) {
                // The first letter after any whitespace is uppercased. For example, "google pixel"
                // becomes "Google Pixel". Digits before a letter do not end the search.
                if (!found && Character.isLetter(c)) {
                    sbu.append(Character.toUpperCase(c))
                    found = true
                } else {
                    if (Character.isWhitespace(c)) {
                        found = false
                    }
                    sbu.append(c)
                }
            }
            return sbu.toString()
        }

        /**
         * Returns the consumer-visible name of the device.
         */
        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // When the model already starts with the manufacturer, it is not repeated. The
                // model text itself is not capitalized in the else branch.
                return if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else capitalize(manufacturer) + " " + model
            }

        /**
         * Returns the current device language.
         */
        fun getDeviceLanguage(): String? {
            Log.v(TAG, "getDeviceLanguage")
            if (m_sDeviceLanguage == null) {
                // The value is cached on first call, so a later system language change is not
                // picked up until the process restarts.
                m_sDeviceLanguage = Locale.getDefault().displayLanguage
            }
            return m_sDeviceLanguage
        }

        /**
         * Returns the app center app secret
         *
         * @return string -> app secret
         */
        fun getAppCenterAppSecret(): String {
            val appSecret: String
            if (!isDebug) {
                // Non-debug builds return the fixed text here. Only debug builds read the string
                // resource.
                appSecret = "APP_CENTER_APP_SECRET"
            }
            else {
                appSecret = appContext!!.getString(R.string.app_center_app_secret)
            }
            return appSecret
        }

        /**
         * Returns the user agent for the current app type
         *
         * @return string -> user agent
         */
        val userAgent: String
            get() {
                return getUserAgent(isChaynsApp)
            }

        /**
         * Returns app name
         *
         * @return string -> app name
         */
        fun getAppName(): String {
            return appContext?.getString(R.string.app_name) ?: ""
        }

        /**
         * Returns the install source of the current app...
         *
         * @return string -> installSource (will be default "cloud" if manual / apk installed)
         */
        fun getInstallerSource(): String? {
            // "cloud" -> no installer package
            // null -> Installed from Google Play Store
            // "amazon" -> Installed from Amazon App Store
            var installer: String? = null
            try {
                if (appContext?.packageName != null) {
                    installer = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // set cloud as default value
            if (installer == null) {
                // No installer package maps to "cloud" and the Play Store maps to null. Other
                // installers are returned as their package name.
                return "cloud"
            }

            // remove play store
            if (installer.contains("com.android.vending")) {
                return null
            }

            // set amazon
            if (installer.contains("com.amazon.venezia")) {
                installer = "amazon"
            }
            return installer
        }

        /**
         * Returns the site id of the site.
         */
        @JvmStatic fun getSiteID() = siteID
        @get:JvmName("siteIDValue")
        val siteID: String
            get() {
                val siteID = StringBuilder()
                // With a null context the result reads "null-null".
                siteID.append(appContext?.getString(R.string.site_id1))
                        .append("-")
                        .append(appContext?.getString(R.string.site_id2))
                return siteID.toString()
            }

        /**
         * return default server site id
         */
        @get:JvmName("defaultServerValue") @set:JvmName("defaultServerValueSet")
        var defaultServer: String?
            get() = getDefaultServer()
            set(value) = setDefaultServer(value)
        fun getDefaultServer(): String {
            // The stored server wins over the in-memory value, so a null store falls back to the
            // last set value or an empty string.
            return Preferences.getPreference(appContext, "PREF_LAST_DAVID3_SERVER", null)
                    ?: defaultServerSiteId.orEmpty()
        }

        fun setDefaultServer(server: String?) {
            // a new server (other than the stored one) is the smart-client server change the pages listen for
            val changed = !server.isNullOrEmpty() && server != Preferences.getPreference(appContext, "PREF_LAST_DAVID3_SERVER", null)
            defaultServerSiteId = server
            Preferences.setPreference(appContext, "PREF_LAST_DAVID3_SERVER", server)
            if (changed) EventBus.getInstance().post(OnDavidServerChangedEvent())
        }

        /**
         * Get the default browser.
         *
         * @return the default browser
         */
        fun getDefaultBrowser(): String? {
            // check google default browser
            var googleDefaultBrowser: String? = "com.android.chrome"
            val logData = LogData()
            val packageManager = appContext!!.packageManager
            var info: PackageInfo? = null
            try {
                info = packageManager.getPackageInfo("com.android.chrome", 0)
            }
            catch (e: Exception) {
                Log.w(TAG, "Could not get chrome as default browser")
            }

            // chrome enabled -> use chrome
            if (info != null && info.applicationInfo.enabled) {
                logData.add("defaultChrome", true)
                return googleDefaultBrowser
            }
            logData.add("defaultChrome", false)

            // get system default browser
            val list = packageManager.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse("https://google.de")), PackageManager.MATCH_DEFAULT_ONLY)
            var firstBrowserPackage: String? = null

            // own package name -> prevent opening the app itself
            val packageName = appContext?.packageName

            // get first selected browser
            for (next in list) {
                // The first resolved VIEW handler for an https URL is taken, in the order returned
                // by the package manager.
                firstBrowserPackage = next.activityInfo.packageName
                break
            }

            // check -> prevent open the app itself!
            if (firstBrowserPackage == packageName) {
                googleDefaultBrowser = null
                for (subBrowserCheck in packageManager.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse("https://google.de")), PackageManager.MATCH_DEFAULT_ONLY)) {
                    if (subBrowserCheck.activityInfo.packageName == packageName) continue
                    googleDefaultBrowser = subBrowserCheck.activityInfo.packageName
                    break
                }
                return googleDefaultBrowser
            } else {
                return firstBrowserPackage
            }
        }

        //set all servers url to cache
        fun setDavidServers(_serversMap: Map<String, String>) {
            serversMap = _serversMap
            saveDavidServersPref()
        }

        //use this function for all calls to homePageUrl
        fun getDefaultDavidServerUrls(_defaultServerSiteId: String?): String? {
            var defaultServerUrls: String? = null
            // An empty in-memory map falls back to the copy saved in preferences, for example
            // after a process restart.
            val davidServers = if (serversMap.size < 1) davidServersPref else serversMap
            if (_defaultServerSiteId != null && davidServers != null && davidServers.size > 0 && davidServers.containsKey(_defaultServerSiteId)) {
                defaultServerUrls = davidServers[_defaultServerSiteId]
            }
            if (defaultServerUrls == null) {
                val logData = LogData()
                        .add("siteId", _defaultServerSiteId)
                if (davidServers == null) {
                    logData.add("serverList", "null")
                }
                else {
                    logData.add("serverListSize", davidServers.size)
                            .add("containsSiteId", davidServers.containsKey(_defaultServerSiteId))
                }
                Log.w(TAG, "getDefaultDavidServerUrls is null", logData)
            }
            return defaultServerUrls
        }

        //use this to update the application's language to the system language
        fun updateAppLanguage() {
            // Returns without change when no context is set yet.
            val res = appContext?.resources ?: return
            val systemLocales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            val dm = res.displayMetrics
            val conf = res.configuration
            // Only the language of the first system locale is applied, and the country is dropped.
            // For example, de-AT becomes de.
            conf.setLocale(Locale(systemLocales[0]!!.language))
            res.updateConfiguration(conf, dm)
        }

        private fun saveDavidServersPref() {
            // save davidServer in preferences
            val gson = Gson()
            val serverList = gson.toJson(serversMap)
            val prefs = appContext!!.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
            prefs.edit().putString(DAVID_SERVERS_LIST, serverList).apply()
        }

        // get davidserver pref
        val davidServersPref: Map<String, String>?
            get() {
                val gson = Gson()
                val settings = appContext?.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
                val serverList = settings?.getString(DAVID_SERVERS_LIST, null)
                val type = object : TypeToken<Map<String, String>>() {}.type
                // Gson returns null when nothing was stored, so callers must handle a null map.
                return gson.fromJson(serverList, type)
            }
    }
}
