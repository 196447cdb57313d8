/*
 * Hosts one tab's web page in a WebView and connects that page to native features. Construction
 * calls init, which builds the chaynsWebView call bridge from a list of feature factories, sets
 * the user agent and settings, and installs a chrome client and a web client. loadUrl rewrites ##
 * tokens in the URL, reads the ##-separated properties, appends stored tapp parameters and the
 * auth header or POST body, then loads the page. Between onResume and onPause the view is
 * subscribed to two event buses. Most events are handed to a callback the page registered on the
 * bridge, usually on the UI thread. Back navigation and reload check those registered callbacks
 * before falling back to normal WebView behaviour.
 */
package com.Renrivo.android.slitte.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.PaymentCallsInterface
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.All
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.DavidServerResponse
import com.Renrivo.android.chayns.calls.data.ICallsWebview
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.ActionBarManager
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager
import com.Renrivo.android.slitte.manager.BluetoothManagerOld
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsSumupPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.widgets.CounterFab
import com.squareup.otto.Subscribe
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap

class ChaynsWebView : BaseChaynsWebView {

    /**
     * Bridge object created first in init. Every factory and both calls interfaces are built
     * around it, and every page callback (QR_CODE, LOGIN, BLUETOOTH and so on) is stored on it
     * through setCallback, hasCallback and getCallback. It must be assigned before initFactories
     * runs.
     */
    lateinit var chaynsWebView: IChaynsWebView
        private set
    private lateinit var chaynsWebViewClient: ChaynsWebViewClient
    private lateinit var webChromeClient: ChaynsWebChromeClient
    /**
     * Listener set through setOnScrollListener. onScrollChanged passes it the new horizontal and
     * vertical scroll offsets.
     */
    private var onScrollCallback: OnScrollWebViewCallback? = null
    /**
     * Version code of the package that SlitteApp.getDefaultBrowser names. It stays 0 when the
     * lookup in init throws.
     */
    var webViewVersion: Int = 0
        private set

    /**
     * One-shot override set by setForceReloadOnNextLoad. reload() then ignores a pending
     * ACCESS_TOKEN_CHANGE callback and the ##refresh## rule, and clears the flag once it actually
     * reloads.
     */
    private var forceReload: Boolean = false
    /**
     * URL of the last plain GET issued by loadUrl, after replaceURLParams. canGoBack and goBack
     * treat a current history entry with this URL as the root of the history and refuse to go back
     * past it. Empty until the first such load.
     */
    private var lastUrl: String = ""
    /**
     * A single instance, registered as the QR_CODE callback in initFactories when the sliding
     * scanner is enabled. reset() registers it again for isChaynsApp, because removeCallbacks
     * would otherwise drop it.
     */
    private val qrCodeCallback: IValueCallback<*> = QrCodeCallback(this)
    /**
     * Name of a page JavaScript function. When no bridge callback of the matching type exists,
     * Bluetooth events are delivered by evaluating name(args). It is cleared after an error is
     * delivered through it.
     */
    private var bluetoothCallback: String? = null
    /**
     * Set through setTappActionCallback and read by executeTappActionCallBack. The chrome client
     * clears it whenever a load reports 15 % progress or less, so every new page must register it
     * again.
     */
    private var tappActionCallback: Callback<Map<String, Any>>? = null
    /**
     * Assigned only by setActionCallback, and only for the MAIL action type. Other action types
     * are ignored.
     */
    var mailActionCallback: Callback<Map<String, Any>>? = null
        private set
    /**
     * Stored by setWebviewLoadedCallback and invoked through callWebviewLoadedCallback with the
     * load result.
     */
    private var webviewLoadedCallback: Callback<Boolean>? = null
    /**
     * Invoked each time page progress reaches 100, so the host can end its pull-to-refresh
     * indicator.
     */
    private var pullToRefreshCallback: ICallback? = null
    var isWebDialog = false
        private set

    var hasInitiateFacebookConnect: Boolean = false

    /**
     * JavaScript expression set by initURLTabBackEvent. While it is non-empty, canGoBack always
     * returns true and goBack evaluates this expression instead of using the history.
     */
    private var backJSMethodeName = ""

    /**
     * Set to true by reload() just before it reloads the tab URL. This class never reads it or
     * sets it back.
     */
    var isClearHistory: Boolean = false

    var isRestoredState: Boolean = false

    var isFullHeight: Boolean = false

    /**
     * Starts true. setWebviewLoadedCallback fires a new callback at once only after this has
     * become false. This class does not change it.
     */
    var isWebViewLoading: Boolean = true

    var isKioskMode: Boolean = false

    /**
     * Recomputed on every non-javascript loadUrl: true when the processed URL contains
     * ##documentready##, in any case.
     */
    var isSendDocumentReady: Boolean = false
        private set

    /**
     * Cleared in initFactories. onReceivedTitle sets it so that an error page can finish the
     * activity only once until the view is initialised again.
     */
    internal var reloadForError: Boolean = false

    /**
     * The plain constructors all run init with its defaults: no placeholder container, no progress
     * bar, no FAB and no call bridge, with the tag still null.
     */
    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
            context,
            attrs,
            defStyleAttr,
            defStyleRes) {
        init()
    }

    constructor(
            context: Context?,
            attrs: AttributeSet?,
            defStyle: Int,
            privateBrowsing: Boolean
    ) : super(context, attrs, defStyle, privateBrowsing) {
        init()
    }

    /**
     * Constructor for a tab. The tag must be set before init, because init casts tag to Tab? to
     * create the bridge and adds the LoadChecker interface only when tag is a Tab.
     */
    constructor(
            context: Context?,
            rlTappPlaceholderContainer: View?,
            progressBar: ProgressBar?,
            fabButton: CounterFab?,
            _pulltoRefresh: ICallback?,
            tab: Tab?,
            callBridge: IChaynsWebView.CallBridge?
    ) : super(context) {
        tag = tab
        pullToRefreshCallback = _pulltoRefresh
        init(rlTappPlaceholderContainer, progressBar, fabButton, callBridge)
    }

    /**
     * isWebDialog is assigned before init, so init and the factories already see the dialog flag.
     */
    constructor(context: Context?, isWebDialog: Boolean) : super(context) {
        this.isWebDialog = isWebDialog
        this.init()
    }

    /**
     * Returns the URL of the current back/forward entry. If the lookup throws, for example on an
     * empty history where no item exists, it logs and returns null, which never equals the
     * non-null lastUrl.
     */
    private fun lastHistoryUrl(): String? {
        return try {
            val mWebBackForwardList = copyBackForwardList()
            val currentItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.currentIndex)
            currentItem.url
        } catch (e: Exception) {
            Log.e(TAG, e, "Failed to get last history url")
            null
        }
    }

    /**
     * Builds one factory instance per native feature area. Nearly all of them receive the bridge,
     * so chaynsWebView must already be assigned. ChaynsCalls takes the returned list in init. The
     * method also resets reloadForError and may register the QR callback.
     */
    private fun initFactories(): ArrayList<Any> {
        val factories = ArrayList<Any>()

        factories.add(ChaynsAudioFactory(chaynsWebView))
        factories.add(ChaynsBeaconFactory())
        factories.add(ChaynsBluetoothFactory(chaynsWebView))
        factories.add(ChaynsDataFactory(chaynsWebView))
        factories.add(ChaynsDialogFactory(chaynsWebView))
        factories.add(ChaynsLoginFactory(chaynsWebView))
        factories.add(ChaynsNetworkFactory(chaynsWebView))
        factories.add(ChaynsNFCFactory(chaynsWebView))
        factories.add(ChaynsQRCodeFactory(chaynsWebView))
        factories.add(ChaynsTappFactory(chaynsWebView))

        factories.add(ChaynsUIActionFactory(chaynsWebView))
        factories.add(ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        factories.add(ChaynsGeoLocationFactory(chaynsWebView))

        factories.add(ChaynsFTLFactory(chaynsWebView))
        factories.add(ChaynsSumupPaymentFactory(chaynsWebView))
        factories.add(ChaynsPaymentFactory(chaynsWebView))

        factories.add(ChaynsDeviceFactory(chaynsWebView))
        factories.add(ChaynsBleDevicesFactory(chaynsWebView))

        factories.add(ChaynsARFactory(chaynsWebView))

        println("flavor: standard")

        factories.add(ChaynsOtaFactory(chaynsWebView))

        factories.add(ChaynsCompassFactory(chaynsWebView))

        reloadForError = false

        // The comparison with true treats a null result the same as false.
        if (SlitteApp.isEnableSlidingQrScanner() == true) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, this.qrCodeCallback)
        }

        return factories
    }

    /**
     * Runs once per construction. Steps, in order: bridge, call interfaces, chrome client,
     * JavaScript interfaces, user agent and settings, then the web client. The defaults let the
     * plain constructors call it without arguments.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun init(
            rlTappPlaceholderContainer: View? = null,
            progressBar: ProgressBar? = null,
            floatingActionButton: CounterFab? = null,
            callBridge: IChaynsWebView.CallBridge? = null
    ) {

        // context is cast to Activity, so building this view with any other Context throws
        // ClassCastException. A tag that is set but is not a Tab would fail the same way.
        this.chaynsWebView = ChaynsCallsImpl(this, context as Activity, tag as Tab?, floatingActionButton, callBridge)

        // The calls object and both interfaces are built around the same bridge. The interface
        // instances are not kept by this class.
        val chaynsCalls = ChaynsCalls(initFactories()) as All
        GeneralCallsInterface(chaynsCalls, chaynsWebView as ICallsWebview)
        PaymentCallsInterface(chaynsCalls, chaynsWebView as ICallsWebview)

        chaynsWebView.setBackgroundColor(Color.TRANSPARENT)

        // This anonymous subclass replaces onProgressChanged of ChaynsWebChromeClient without
        // calling super. The window progress feature set by the inner class is therefore never
        // updated for views built here.
        webChromeClient = object : ChaynsWebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {

                // Returning true tells WebView that the chooser is handled. The activity is
                // expected to deliver the picked files through filePathCallback.
                SlitteActivity.getInstance()?.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams)
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Below 100 the optional bar shows the progress (only when not isChaynsApp). At
                // 100 the bar is hidden, pull-to-refresh is notified and the cache mode goes back
                // to LOAD_DEFAULT, which undoes the LOAD_NO_CACHE that checkReload sets.
                if (newProgress < 100) {
                    if (progressBar != null && !SlitteApp.isChaynsApp()) {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    }
                    // For example, progress 10 drops the tapp action callback of the previous
                    // page, while progress 50 keeps it.
                    if (newProgress <= 15) {
                        // Wir haben noch nichts geladen
                        tappActionCallback = null
                    }
                } else {
                    progressBar?.visibility = View.GONE

                    pullToRefreshCallback?.callback()

                    val settings = settings
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
            }
        }

        setWebChromeClient(webChromeClient)


        // Exposes ChaynsWebViewClient.WebViewResizer to page scripts as the global object
        // WebViewResizer.
        this.addJavascriptInterface(ChaynsWebViewClient.WebViewResizer(context, this), "WebViewResizer")

        // Software rendering is forced whenever the lowercased model name contains nexus.
        if (Build.MODEL.lowercase().contains("nexus")) {
            val myLayerType = View.LAYER_TYPE_SOFTWARE
            super.setLayerType(myLayerType, null)
        }

        val settings = super.getSettings()

        // The custom user agent is built on top of the WebView's default string, so its engine
        // tokens stay in place.
        val webviewUserAgent = settings.userAgentString

        val packageManager = context.packageManager
        val browserPackage = SlitteApp.getDefaultBrowser()
        try {
            // A null browser package makes the !! throw inside the try. It is logged and
            // webViewVersion stays 0.
            webViewVersion = packageManager.getPackageInfo(browserPackage!!, 0).versionCode
        } catch (ex: Exception) {
            Log.v(TAG, ex)
        }

        // Site id made of two string resources joined by a dash, e.g. a and b give a-b.
        val appSiteId = SlitteApp.getAppContext()!!.getString(R.string.site_id1) + "-" +
                SlitteApp.getAppContext()!!.getString(R.string.site_id2)
        val locationId = SlitteApp.getAppContext()!!.resources.getInteger(R.integer.locationid)

        val version = StaticMethods.getVersionCode(SlitteApp.getAppContext()).toString()

        val hmsVersion = SlitteApp.getHuaweiServicesVersionCode()

        // Example: default agent X, hmsVersion 5, version 123, locationId 7 and site id a-b give X
        // hms/5 followed by the app token /123 (App; 7; a-b). With hmsVersion -1 the hms part is
        // left out.
        var baseUserAgent = webviewUserAgent
        if (hmsVersion != -1) {
            baseUserAgent = baseUserAgent + " hms/" + hmsVersion
        }
        val useragent = (baseUserAgent + " chayns/" + version
                + " (App; " + locationId + "; " + appSiteId + ")")
        settings.userAgentString =
                if ("release".contains("hockeyapp") || "release".contains("debug")) useragent + " internal" else useragent

        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSaveFormData(true)
        settings.javaScriptEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        // Multiple-window support sends window.open and target=_blank navigations to
        // onCreateWindow in ChaynsWebChromeClient.
        settings.setSupportMultipleWindows(true)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Geolocation is on. onGeolocationPermissionsShowPrompt in the chrome client answers every
        // origin with allow and without retaining the choice.
        settings.setGeolocationEnabled(true)
        settings.setGeolocationDatabasePath(context.filesDir.path + "/data/" + context.packageName + "/databases/")
        settings.domStorageEnabled = true

        settings.setAppCachePath(SlitteApp.getAppContext()!!.cacheDir.absolutePath)
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.setAppCacheEnabled(true)

        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // A text zoom of 100 keeps page text at its own size whatever the system font scale.
        settings.textZoom = 100
        // Passing false clears only the in-memory cache, so disk-cached resources survive
        // construction.
        super.clearCache(false)

        super.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        // The web client tracks errorWhileLoading, which fireQRCodeResult,
        // setWebviewLoadedCallback and didWebViewLoadErrorOccur read. It also receives the
        // placeholder container.
        chaynsWebViewClient = ChaynsWebViewClient(context as Activity, this, rlTappPlaceholderContainer)

        // Only tab web views get LoadChecker. checkChaynsLoaded depends on it, because its
        // injected script calls LoadChecker.childCount.
        if (tag is Tab) {
            this.addJavascriptInterface(LoadChecker(context as Activity, this, (tag as Tab).tappID), "LoadChecker")
        }

        super.setWebViewClient(chaynsWebViewClient)
        // Third-party cookies are accepted for this view only, not globally.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

    }

    override fun onResume() {
        super.onResume()

        EventBus.getInstance().register(this)
        EventBus.getNotificationInstance().register(this)
    }

    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * For isChaynsApp, a tab whose tappID is the info-center tapp also gets SetDomReadyRunnable
     * 500 ms later. Handler() binds to the calling thread's looper, so this must be called on a
     * looper thread. The code API is injected in every case.
     */
    fun setDOMReady() {
        if (SlitteApp.isChaynsApp()) {
            val tag1 = tag

            if (tag1 != null && tag1 is Tab && tag1.tappID == NewURLFragment.infoCenterTappId) {
                Handler().postDelayed(SetDomReadyRunnable(), 500)
            }
        }

        injectChaynsCodeAPI()
    }

    /**
     * Pushes the page content below the action bar by adding padding to the body. It is skipped
     * for isChaynsApp, for tabs with isInjectHeader off and for full-height pages. Example: a
     * height of 56 appends padding-top:56px !important to body.style.cssText.
     */
    fun injectHeader() {

        if (SlitteApp.isChaynsApp()) {
            return
        }
        val actionBarHeight = ActionBarManager.getActionBarHeightForWebView()

        val tag = tag
        //Eine verstecke Tapp schiebt sonst den Webview unnöti nach unten.
        if (tag is Tab && (!tag.isInjectHeader || isFullHeight)) {
            return
        }

        evaluateJavascript(
                "(function() { document.body.style.cssText += 'padding-top:" + actionBarHeight + "px !important'; })()", null)
    }


    /**
     * Disables the FTL game, unsubscribes (failures are only logged), closes any fullscreen video,
     * and for isChaynsApp destroys the external ride manager.
     */
    override fun onPause() {
        super.onPause()

        chaynsWebView.enabledFTLGame(false)
        try {
            EventBus.getInstance().unregister(this)
            EventBus.getNotificationInstance().unregister(this)
        } catch (iae: IllegalArgumentException) {
            Log.v(TAG, "Not registered class unregistered")
        } catch (ex: Exception) {
            Log.v(TAG, ex)
        }

        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }

        if (SlitteApp.isChaynsApp()) {
            //stop the RideManager
            val rideManager = ExternalRideManager.get(context)
            rideManager.destroy()
        }
    }

    fun stopHTML5Video() {
        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }
    }

    override fun setWebViewClient(client: WebViewClient?) {
        super.setWebViewClient(client)
    }

    /**
     * Every single-argument load, including calls made through the base class API, goes through
     * the token processing below.
     */
    override fun loadUrl(url: String?) {
        loadUrl(url, NoOpCallback)
    }

    /**
     * The callback runs only after a load has been issued. A null URL and both facebook-connect
     * branches return without calling it, so a ReloadCallback is skipped for such URLs.
     */
    fun loadUrl(url: String?, callback: ICallback?) {
        // The url entry starts as a placeholder so javascript: code is kept out of the log. It is
        // replaced with the real URL only for other schemes.
        val logData = LogData().add("url", "{{JS cropped}}").add("oldUrl", url)

        if (url == null) {
            return
        }

        if (!url.startsWith("javascript:")) {
            logData.addOrUpdate("url", url)
        }

        Log.v(TAG, "Load URL", logData)

        val currentTab = tag as Tab?
        val settingsManager = SettingsManager.getINSTANCE()
        // The PREF_DARK_MODE_TEST preference, when present, overrides the stored theme: true gives
        // DARK, anything else LIGHT.
        var themeMode = settingsManager.themeMode
        if (Preferences.exists(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST")) {
            themeMode = when (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST", false)) {
                true -> ColorManager.MODE.DARK
                else -> ColorManager.MODE.LIGHT
            }
        }
        val colorMode: Int
        // For isChaynsApp, colorMode is 1 when the system is in dark mode or the activity's
        // location colour mode is DARK, otherwise 0. In all other cases it is the ordinal of
        // themeMode.
        if (SlitteApp.isChaynsApp()) {

            colorMode = when (SlitteApp.isDarkModeOn(SlitteActivity.getInstance())
                    || SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) {
                true -> 1
                false -> 0
            }
        } else {
            colorMode = themeMode.ordinal
        }

        // Case-insensitive token replacement. Example: page?c=##ColorMode## with colorMode 1
        // becomes page?c=1.
        var strUrl = url.replace("(?i)##colormode##".toRegex(), colorMode.toString())

        Log.v(TAG, "loadUrl", LogData().add("strUrl", strUrl))

        // javascript: URLs skip all property parsing, parameters and auth. A script that mentions
        // GlobalData also triggers injectHeader.
        if (strUrl.lowercase().startsWith("javascript:")) {
            super.loadUrl(strUrl)

            if (strUrl.contains("GlobalData")) {
                injectHeader()
            }

            callback?.callback()
            return
        }

        // Any URL containing .pdf, including its ## tokens, is appended as-is to an embedded
        // document-viewer URL.
        if (strUrl.lowercase().contains(".pdf")) {
            strUrl = "http://docs.google.com/gview?embedded=true&url=$strUrl"
        }

        // Splits on ## so each property can be read. Example: page##captionbutton=Save,save()##
        // yields the segment captionbutton=Save,save(), which goes to initURLTabCaptionButton.
        val arrProperties = strUrl.split("##").toTypedArray()
        for (strProperty in arrProperties) {
            if (strProperty.lowercase().contains("captionbutton=")) {
                initURLTabCaptionButton(strProperty)
                continue
            }
            // Only the text between the first and second = is used, cut at the first parenthesis.
            // Example: onactivate=myFn(1) registers myFn, later called as myFn("value") whenever
            // tapp visibility changes.
            if (strProperty.lowercase().contains("onactivate=")) {
                val callbackArr = strProperty.split("=").toTypedArray()
                if (callbackArr.size < 2) {
                    continue
                }
                var fCallback = callbackArr[1]
                if (fCallback.contains("(")) {
                    val index = fCallback.indexOf("(")
                    fCallback = fCallback.substring(0, index)
                }
                chaynsWebView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED,
                        object : IValueCallback<String> {
                            override fun callback(value: String) {
                                evaluateJavascript(fCallback + "(\"" + value + "\")", null)
                            }
                        })
            }
        }

        // These flags come from the URL after colormode replacement and PDF wrapping, but before
        // the stored parameters and davidSiteId are appended.
        val strLowerUrl = strUrl.lowercase()
        isSendDocumentReady = strLowerUrl.contains("##documentready##")

        // This is a substring test, so fullheight=10 also counts as full height.
        isFullHeight = strLowerUrl.contains("fullheight=1")

        // NFC is started on the UI thread only when the URL asks for it and the device supports
        // NFC.
        if (strLowerUrl.contains("##usenfc##")) {
            if (StaticMethods.isNFCCompatible(SlitteApp.getAppContext())) {
                chaynsWebView.activity.runOnUiThread(NfcRunnable())
            }
        }

        val requestProperties = HashMap<String, String>()
        var bPostRequest = false
        /* Wir Appenden allgemeine URL Params die übergeben wurde */
        if (currentTab != null) {
            val strURLParam = SlitteApp.getTappURLParam(currentTab.tappID)
            if (strURLParam != null) {
                val paramSign = if (strUrl.contains("?")) '&' else '?'
                strUrl = strUrl + paramSign + strURLParam
            }
        }
        // The !! throws if LoginManager has no instance. A null token turns off both the header
        // and the POST mode.
        val webToken = LoginManager.getInstance()!!.webToken

        // Sends the web token as a Bearer header, but only for HTTPS tabs that request
        // authentication.
        if (currentTab != null && currentTab.isSendAuthenticationHeader && currentTab.isURLHTTPS && webToken != null) {
            requestProperties["Authorization"] = "Bearer $webToken"
        }

        // POST mode needs the tab flag, HTTPS and a token. The body is the form pair
        // TobitAccessToken=token.
        if (currentTab != null && currentTab.isLoadPostURL && currentTab.isURLHTTPS && webToken != null) {
            bPostRequest = true
        }
        val postDataBytes = if (bPostRequest) ("TobitAccessToken=" + webToken).toByteArray() else null

        if (SlitteApp.isChaynsApp() && currentTab != null && currentTab.tappID == SlitteActivity.getFirstTappId() &&
                !strUrl.contains("##davidSiteId##")) {
            // '?' when the tapp's URL has no query yet (as the URL params above are joined)
            strUrl += (if (strUrl.contains("?")) "&" else "?") + "davidSiteId=##davidSiteId##"
        }

        // The facebook tokens are matched on the lowercase URL. When logged in, the URL is loaded
        // with replaceURLParams applied. Otherwise a login starts and the raw URL loads. Both
        // branches return without updating lastUrl or running the callback.
        if (strLowerUrl.contains("##facebookconnect##") || strLowerUrl.contains("##facebook-tobitcardlink##")) {
            /* Wir müssen eingeloggt sein */
            if (LoginManager.getInstance()!!.isFBLoggedIn == true) {
                if (bPostRequest) {
                    super.postUrl(SlitteURLHelper.replaceURLParams(strUrl), postDataBytes)
                    return
                }
                super.loadUrl(SlitteURLHelper.replaceURLParams(strUrl), requestProperties)
                return
            }
            LoginManager.getInstance()!!.login(chaynsWebView.activity, true)
            if (bPostRequest) {
                super.postUrl(strUrl, postDataBytes)
                return
            }
            super.loadUrl(strUrl, requestProperties)
            return
        }
        // Only isChaynsApp really POSTs. Other apps load the same URL by GET with the headers, and
        // the body is dropped. Neither case updates lastUrl.
        if (bPostRequest) {
            if (SlitteApp.isChaynsApp()) {
                super.postUrl(SlitteURLHelper.replaceURLParams(strUrl), postDataBytes)

            } else {
                super.loadUrl(SlitteURLHelper.replaceURLParams(strUrl), requestProperties)
            }

        } else {
            // Plain GET loads are the only path that records lastUrl.
            lastUrl = SlitteURLHelper.replaceURLParams(strUrl)
            super.loadUrl(lastUrl, requestProperties)
        }
        callback?.callback()
    }

    fun onLoadFromCacheComplete(_event: OnLoadFromCacheCompleteEvent) {
        if (_event.webView != null && StaticMethods.hasNetworkConnection(context)) {
            _event.webView.loadUrl(_event.url)
        }
    }

    /**
     * Reads a captionbutton property into text and method, or into a show/hide command, and posts
     * OnSaveWebButtonMethodEvent for this tab. tag is cast to Tab, so a view without a Tab tag
     * throws here.
     */
    fun initURLTabCaptionButton(_strParams: String?) {
        Log.v(TAG, "initURLTabCaptionButton", LogData().add("strParams", _strParams))
        if (_strParams == null) {
            return
        }
        val arrParams = _strParams.split("=").toTypedArray()
        // No = in the string. Calls from loadUrl always contain captionbutton= and so never reach
        // this branch.
        if (arrParams.size == 1) {

            if (_strParams.lowercase().contains("slitte://showcaptionbutton")) {
                /* Beim aktiveren des Slitte Buttons senden wir das CaptionButton event und speichern ein null Object
                 * im fabApplication Objekt, dadurch wird der Button wider angezeigt
                 * Wir senden das event damit sich das Objekt löscht, sollte es noch existieren.
                 */
                EventBus.getInstance().post(OnSaveWebButtonMethodEvent(null, tag as Tab, true))
            } else if (_strParams.lowercase().contains("slitte://hidecaptionbutton")) {
                EventBus.getInstance().post(OnSaveWebButtonMethodEvent(null, tag as Tab, false))
            }
        } else if (arrParams.size >= 2) {
            // Example: captionbutton="Save%20Now",onSave() gives the text Save Now, with quotes
            // removed and the text URL-decoded, and the method onSave(). Fewer than two comma
            // parts post nothing.
            val arrParams2 = arrParams[1].split(",").toTypedArray()
            if (arrParams2.size >= 2) {
                var strButtonText = arrParams2[0].replace("\"", "").trim { it <= ' ' }
                val strMethodeName = arrParams2[1].trim { it <= ' ' }

                // If decoding throws, the undecoded text is kept and the button is still saved.
                try {
                    strButtonText = URLDecoder.decode(strButtonText, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    Log.e(TAG, "initURLTabCaptionButton", LogData().add("ex_message", e.message))
                }

                val webButtonData = ActionBarWebButtonManager.getInstance().WebButtonDataHolder()
                webButtonData.strButtonText = strButtonText
                webButtonData.strMethodeName = strMethodeName
                webButtonData.webView = this
                /* Anweisung dass slitte den Button so anzeigen soll wie er ist.
                 * Jedes Tab Objekt verwaltet einen eigenen ActionBarWebButtonData Objekt
                 * Da man mit einem Tab mehrere WebView haben kann (frame) müssen wir uns auch den WebView merken um
                 * dann später ein js callback auslösen zu können.
                 */
                EventBus.getInstance().post(OnSaveWebButtonMethodEvent(webButtonData, tag as Tab, true))
            }
        }
    }

    /**
     * Checked in order: back script, BACK_BUTTON callback, fullscreen video. Any of them makes the
     * answer true, so the host sends the back press to goBack. At the entry loaded by loadUrl it
     * answers false even if WebView has older history.
     */
    override fun canGoBack(): Boolean {
        // Wir springen nie in die history zurück wenn es ein gesetztes back javascript gab
        if (!TextUtils.isEmpty(backJSMethodeName)) {
            return true
        }
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
            return true
        }
        if (webChromeClient.isCustomViewActive) {
            return true
        }

        if (lastUrl.equals(lastHistoryUrl())) {
            return false
        }

        return super.canGoBack()
    }

    /**
     * The handled cases match canGoBack, with fullscreen video first. At the history root, meaning
     * the current entry equals lastUrl, nothing happens.
     */
    override fun goBack() {
        Log.v(TAG, "goBack")
        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        } else if (!TextUtils.isEmpty(backJSMethodeName)) {
            super.evaluateJavascript(backJSMethodeName, null)
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.BACK_BUTTON).callback(null)
        } else if (super.canGoBack()) {
            if (!lastUrl.equals(lastHistoryUrl())) {
                super.goBack()
            }
        }

    }

    /**
     * A REFRESH_REQUESTED callback replaces the reload entirely. Otherwise the watchdog is cleared
     * and caching is disabled until progress reaches 100. The tab URL is reloaded without
     * tappAction, e.g. p?tappAction=cc&a=1 becomes p?a=1.
     */
    fun checkReload() {

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.REFRESH_REQUESTED).callback(null)
            return
        }

        if (tag !is Tab) {
            return
        }

        val currentTab = (tag as Tab)

        chaynsWebView.setWatchDog(null)
        val ls = settings
        ls.cacheMode = WebSettings.LOAD_NO_CACHE
        val tappUrl = currentTab.url
        if (tappUrl != null) {
            val clearExtraParams = Uri.parse(tappUrl)
            val strUrl = removeQueryParameter(clearExtraParams, "tappAction").toString()
            Log.d(TAG, "checkReload", LogData().add("url", strUrl))
            loadUrl(strUrl, ReloadCallback(currentTab))
        }

    }

    /**
     * An ADMIN_SWITCH callback receives 1 in admin user mode and 0 otherwise, instead of a reload.
     * Otherwise the tab URL is reloaded unchanged, keeping tappAction and the cache mode.
     * getInstance()!! throws when no activity instance exists.
     */
    fun checkAdminReload() {

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.ADMIN_SWITCH)) {
            val activity = SlitteActivity.getInstance()!!
            chaynsWebView.getCallback(ChaynsWebViewCallback.ADMIN_SWITCH)
                    .callback(if (activity.getUserMode() == Globals.eUserModes.Admin) 1 else 0)
            return
        }

        if (tag !is Tab) {
            return
        }

        chaynsWebView.setWatchDog(null)

        val currentTab = (tag as Tab)

        loadUrl(currentTab.url, ReloadCallback(currentTab))
    }

    /**
     * Returns the view to a neutral state between pages: it removes all callbacks, turns off
     * screen-on, NFC, Bluetooth scan and FTL, and blocks overscroll. The screen orientation is set
     * to -2 unless it already is -2.
     */
    fun reset() {

        var _oldCallback: IValueCallback<*>? = null
        // An ongoing watchdog callback is saved here and restored after removeCallbacks, so it
        // survives the reset. Any other watchdog is cleared.
        if (chaynsWebView.watchDogOptions != null && chaynsWebView.watchDogOptions.isOngoing
                && chaynsWebView.hasCallback(ChaynsWebViewCallback.WATCHDOG)) {
            _oldCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.WATCHDOG)
        } else {
            chaynsWebView.setWatchDog(null)
        }
        chaynsWebView.removeCallbacks()
        if (_oldCallback != null) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.WATCHDOG, _oldCallback)
        }
        keepScreenOn = false
        EventBus.getInstance().post(OnNFCEvent(false))

        if (chaynsWebView.activity != null &&
                SlitteApp.currentScreenOrientation != -2) {
            SlitteApp.setCurrentScreenOrientation(chaynsWebView.activity, -2)
        }
        chaynsWebView.enableBluetoothScan(false)
        chaynsWebView.enabledFTLGame(false)
        chaynsWebView.overScrollMode = OVER_SCROLL_NEVER

        if (SlitteApp.isChaynsApp()) {
            // The QR callback is registered again after removeCallbacks, so isChaynsApp views can
            // always receive scanner results.
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, this.qrCodeCallback)
        }

    }

    /**
     * Sucht in strParams nach Backbutton events
     * @param _strParams String
     */
    fun initURLTabBackEvent(_strParams: String?) {
        Log.v(TAG, "initURLTabBackEvent", LogData().add("strParams", _strParams))
        if (_strParams == null) {
            return
        }
        val arrParams = _strParams.split(",").toTypedArray()
        if (arrParams.size == 1) {

            if (_strParams.lowercase().contains("slitte://hidebackbutton")) {
                backJSMethodeName = ""
            }
        } else if (arrParams.size >= 2) {
            if (_strParams.lowercase().contains("slitte://showbackbutton")) {
                backJSMethodeName = arrParams[1].trim { it <= ' ' }
            }
        }
    }

    /**
     * Setzt Parameter die an die URL Gehängt werden
     * @param _value String
     */
    fun setRequestPermissionURLParams(_value: String?) {
        if (tag !is Tab) {
            return
        }

        // Stored as given. loadUrl later appends it with ? or & for this tapp.
        SlitteApp.addTappURLParam((tag as Tab).tappID, _value)
    }

    /**
     * Setzt Scan in Callback Methode für Bluetooth
     * @param _callback String
     */
    fun setBluetoothCallbackFunction(_callback: String?) {
        setBluetoothCallbackFunction(_callback, false)
    }

    /**
     * When _onlyCallback is true, only the name is stored. Otherwise a null name stops the shared
     * scan and any other name starts it.
     */
    fun setBluetoothCallbackFunction(_callback: String?, _onlyCallback: Boolean) {

        bluetoothCallback = _callback
        if (!_onlyCallback) {
            if (_callback == null) {
                BluetoothManagerOld.getInstance().stopScan()
            } else {
                BluetoothManagerOld.getInstance().startScan()
            }
        }
    }

    @Subscribe
    fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {

        // A null response counts as offline. When the connection returns, a tab whose URL was
        // never loaded gets loaded. The NETWORK_LISTENER callback receives the response, even a
        // null one, and stays registered.
        if (_event.response != null && _event.response.isConnected) {
            val tag = tag
            if (tag is Tab) {
                if (!tag.isUrlLoaded) {
                    loadUrl(tag.url)
                }
            }
            SlitteActivity.getInstance()?.showHideErrorHeader(false, false, false)
        } else {
            SlitteActivity.getInstance()?.showHideErrorHeader(true, false, false)
        }

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NETWORK_LISTENER)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER).callback(_event.response)
        }
    }

    @Subscribe
    fun onRequestPermissionsChangedEvent(_event: OnRequestPermissionsChangedEvent) {
        Log.v(TAG, "onRequestPermissionsChangedEvent")
        if (chaynsWebView.activity != null) {
            // On the UI thread. If the tapp has stored URL parameters, history is cleared and the
            // tab reloads so they are appended. The REQUEST_PERMISSION callback gets isSuccess
            // once and is then removed.
            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val tag = tag
                    if (tag is Tab) {

                        if (SlitteApp.getTappURLParam(tag.tappID) != null) {
                            this@ChaynsWebView.clearHistory()
                            loadUrl(tag.url, NoOpCallback)
                        }

                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)) {
                            chaynsWebView.getCallback(
                                    ChaynsWebViewCallback.REQUEST_PERMISSION).callback(_event.isSuccess)
                            chaynsWebView.removeCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)
                        }
                    }
                }
            })
        }
    }

    @Subscribe
    fun onLoggedOutEvent(_event: OnLoggedOutEvent) {
        if (chaynsWebView.activity != null) {
            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // Runs on the UI thread because checkAccessTokenChange may touch the page.
                    chaynsWebView.checkAccessTokenChange()
                }
            })
        }
    }

    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        // A status change without a web token (a logout) leaves the page's login callback waiting.
        if (chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null && LoginManager.getInstance()!!.webToken != null) {
            // The waiting LOGIN callback receives a SUCCESS response with the current token and is
            // removed, so it fires at most once.
            val response = TobitLoginResponse(TobitLoginCall.STATES.SUCCESS,
                    LoginManager.getInstance()!!.webToken!!)
            chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN).callback(response)
            chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN)
        }

        // After a login succeeds, a tapp with stored parameters is reloaded so they are sent.
        // Otherwise the bridge only checks whether the access token changed.
        if (_event.loginState == TobitLoginCall.STATES.SUCCESS ||
                _event.loginState == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if (chaynsWebView.activity != null) {
                chaynsWebView.activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        val tag = tag
                        if (tag is Tab) {

                            if (SlitteApp.getTappURLParam(tag.tappID) != null) {
                                loadUrl(tag.url, NoOpCallback)
                            } else {
                                chaynsWebView.checkAccessTokenChange()
                            }
                        }
                    }
                })
            }
            // Calls facebookLogin with one single-quoted argument. Example: fbid 42 and name Ann
            // O'Neil give facebookLogin('"42","Ann O\'Neil","0"'). A null id or name becomes
            // empty, and the flag is cleared after the call.
            if (hasInitiateFacebookConnect) {
                if (chaynsWebView.activity != null) {
                    chaynsWebView.activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            val fbid = LoginManager.getInstance()!!.fBID
                            val name = LoginManager.getInstance()!!.name?.replace("\"", "\\\"")?.replace("'", "\\'") ?: ""
                            var params = "\"" + (fbid ?: "") + "\""
                            params += ",\"" + name.trim { it <= ' ' } + "\""
                            params += ",\"0\""
                            evaluateJavascript("facebookLogin('$params')", null)
                            hasInitiateFacebookConnect = false
                        }
                    })
                }
            }
        }
    }

    /**
     * Exits early when neither delivery path exists. The BLUETOOTH callback takes priority and is
     * not removed, so every device found is reported. Otherwise the device JSON is passed to the
     * named function.
     */
    @Subscribe
    fun onBluetoothDeviceFoundEvent(_event: OnBluetoothDeviceFoundEvent) {

        if (chaynsWebView.activity != null) {
            // Es existiert kein Callback
            if (bluetoothCallback == null && !chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
                return
            }

            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH).callback(_event.device)
                    } else {
                        evaluateJavascript(bluetoothCallback + "(" + _event.device.toJSON() + ")", null)
                    }
                }
            })
        }
    }

    /**
     * BLUETOOTH_CONNECT takes priority and stays registered for later data. Otherwise the data
     * goes to the named function inside single quotes.
     */
    @Subscribe
    fun onBluetoothDeviceReadDataEvent(_event: OnBluetoothDeviceReadDataEvent) {

        if (chaynsWebView.activity != null) {
            // Es existiert kein Callback
            if (bluetoothCallback == null && !chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) {
                return
            }

            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Log.v(TAG, "Bluetooth Data", LogData().add("data", _event.data))
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT).callback(
                                _event.data)
                    } else {
                        evaluateJavascript(bluetoothCallback + "('" + _event.data + "')", null)
                    }
                }
            })
        }
    }

    /**
     * Only the first registered callback among CONNECT, BLUETOOTH and WRITE receives the error,
     * and it is then removed. With none registered, the named function gets the error and the name
     * is cleared, so later events need a new registration.
     */
    @Subscribe
    fun onBluetoothErrorEvent(_event: OnBluetoothErrorEvent) {

        if (chaynsWebView.activity != null) {
            // Es existiert kein Callback
            if (bluetoothCallback == null &&
                    !chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT) &&
                    !chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH) &&
                    !chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)) {
                return
            }

            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT).callback(
                                _event.error)
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)
                    } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH).callback(
                                _event.error)
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH)
                    } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE).callback(
                                _event.error)
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)
                    } else {
                        evaluateJavascript(bluetoothCallback + "('" + _event.error + "')", null)
                        bluetoothCallback = null
                    }
                }
            })
        }
    }

    @Subscribe
    fun onBluetoothEnabledCallback(_event: OnBluetoothEnabledCallback) {

        if (chaynsWebView.activity != null) {
            // Es existiert kein Callback
            if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
                return
            }

            // The enabled state is read on the posting thread. The callback is checked again on
            // the UI thread, since it may have been removed in between. It fires once.
            val bEnabled = BluetoothManagerOld.getInstance().isBluetoothEnabled

            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED).callback(
                                bEnabled)
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)
                    }

                }
            })
        }
    }


    /**
     * Only re-checks the access token. It does nothing when the tag is not a Tab, the tab has no
     * URL, or a picture choice is still open.
     */
    fun facebookReload() {
        Log.v(TAG, "facebookReload")

        if (tag !is Tab) {
            Log.e("reload: ", "Args waren null!")
            return
        }

        val currentTab = tag as Tab

        // Kein TappURL vorhanden -> Abbruch
        if (TextUtils.isEmpty(currentTab.url)) {
            Log.v("reload: ", "Kein URLTab")
            return
        }

        if (chaynsWebView.isChoosePicture) {
            return
        }

        chaynsWebView.checkAccessTokenChange()
    }

    fun setForceReloadOnNextLoad(_bForceReload: Boolean) {
        Log.v(TAG, "setForceReloadOnNextLoad")
        forceReload = _bForceReload
    }

    /**
     * Order of checks: stored tapp callbacks are evaluated as JavaScript in place of a reload once
     * the tab is loaded; a handled token change stops; a pending ACCESS_TOKEN_CHANGE callback
     * blocks unless forced; a loaded tab reloads only with ##refresh## and without ##norefresh##.
     * A tag that is set but is not a Tab throws on the cast.
     */
    override fun reload() {
        Log.v(TAG, "relaod")

        var currentTab: Tab? = null
        if (tag != null) {
            currentTab = tag as Tab
        }

        if (currentTab == null) {
            Log.v(TAG, "Reload canceled -> args null")
            return
        }

        val currentTapp = currentTab!!

        val tappURL = currentTapp.url

        // Kein TappURL vorhanden -> Abbruch
        if (TextUtils.isEmpty(tappURL)) {
            Log.v(TAG, "Reload canceled -> No tapp URL")
            return
        }

        if (currentTapp.isUrlLoaded
                && SlitteApp.getTappCallbacks(currentTapp.tappID) != null) {
            evaluateJavascript(SlitteApp.getTappCallbacks(currentTapp.tappID), null)
            SlitteApp.removeTappCallbacks(currentTapp.tappID)
            return
        }

        if (chaynsWebView.checkAccessTokenChange()) {
            return
        }

        if (chaynsWebView.getCallback(
                        ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null && !forceReload) {
            return
        }

        if (!forceReload) {
            val url = tappURL!!.lowercase()
            // Example: a loaded tab at page##refresh## reloads, while page alone is cancelled. A
            // tab that has not loaded yet reloads either way.
            val bAllowReload = !url.contains("##norefresh##") && url.contains("##refresh##")

            if (currentTapp.isUrlLoaded && !bAllowReload) {
                Log.v(TAG, "Reload canceled -> Reload not allowed")
                return
            }
        }

        // forceReload applies to one reload only. The URL is loaded raw, so loadUrl applies its
        // usual token and parameter handling.
        forceReload = false
        isClearHistory = true
        loadUrl(tappURL, ReloadCallback(currentTapp))
    }

    /**
     * Call the Method to set AdditionalParams
     *
     * @param _strParams String Params as Parameter
     */
    fun setAdditionalParams(_strParams: String) {
        // Normalises the leading separator so the stored string fits the tab URL, then saves it
        // for this tapp.
        Log.v(TAG, "setAdditionalParams", LogData().add("strParams", _strParams))
        if (tag !is Tab) {
            Log.e("setAdditionalParams", "Args waren null!")
            return
        }

        val currentTab = tag as Tab

        var strParams = _strParams

        val tappURL = currentTab.url

        // Kein TappURL vorhanden -> Abbruch
        if (TextUtils.isEmpty(tappURL)) {
            Log.v("setAdditionalParams", "Kein URLTab")
            return
        }

        // Wir haben schon Parameter -> &
        if (tappURL!!.contains("?")) {
            if (strParams.startsWith("?")) {
                strParams = strParams.replace("?", "&")
            }
        } else {
            if (!strParams.startsWith("?")) {
                /* FOR Call "##center##" -> "&center" should not making anything */
                if (strParams.startsWith("&")) {
                    strParams = strParams.substring(1)
                }
                strParams = "?" + strParams
            }
        }

        /* Wir speichern diese Daten, außerhalb des Tab Objektes */
        SlitteApp.addTappURLParam(currentTab.tappID, strParams)
    }

    /**
     * On the UI thread. NFC_PERSONID receives the account's personId when an account is present,
     * otherwise the rfid or an empty string. NFC_RFID receives the rfid or an empty string.
     * Neither callback is removed, so every card is reported.
     */
    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")

        if (chaynsWebView.activity != null) {
            chaynsWebView.activity.runOnUiThread(object : Runnable {
                override fun run() {

                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) ||
                            chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {
                        val rfid = if (_event.account != null) _event.account.personId else (_event.rfid ?: "")

                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {
                            chaynsWebView.getCallback(
                                    ChaynsWebViewCallback.NFC_PERSONID).callback(rfid)
                        }
                    }

                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                        val personId = if (_event.rfid != null) _event.rfid else ""
                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                            chaynsWebView.getCallback(
                                    ChaynsWebViewCallback.NFC_RFID).callback(personId)
                        }
                    }
                }
            })
        }
    }

    @Subscribe
    fun onChoosePictureEvent(_event: OnChoosePictureEvent) {

        // The picture URL goes to the UPLOAD_IMAGE callback once. The choosing flag is cleared
        // even when no callback is waiting, which lets facebookReload run again.
        chaynsWebView.activity.runOnUiThread(object : Runnable {
            override fun run() {

                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE).callback(
                            _event.url)
                    chaynsWebView.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)
                }
                chaynsWebView.setIsChoosePicture(false)
            }
        })
    }

    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {

        // The upload response goes to FILE_CHOOSER once, and the stored upload server URL is
        // cleared with it.
        chaynsWebView.activity.runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER).callback(
                            event.response)
                    chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
                    chaynsWebView.setFileUploadServerUrl(null)
                }
            }
        })
    }

    /**
     * Runs on the bus thread. NFC_RECOGNITION stays registered. On disconnect, a silent-disconnect
     * script is stored as a tapp callback that reload() later evaluates, and it is cleared here.
     * Any other event discards the tapp's stored callbacks.
     */
    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION).callback(event)
        }

        if (chaynsWebView.getNFCSilentDisconnectCallback() != null && !event.isConnected) {

            val tag = tag

            if (tag is Tab) {
                SlitteApp.addTappCallback(tag.tappID, chaynsWebView.getNFCSilentDisconnectCallback())
                chaynsWebView.setNFCSilentDisconnectCallback(null)
            }
        } else {
            val tag = tag
            if (tag is Tab) {
                SlitteApp.removeTappCallbacks(tag.tappID)
            }
        }

    }

    @Subscribe
    fun onPushArrivedEvent(event: OnPushArrivedEvent) {
        // Posted to the view's queue so evaluateJavascript runs on the UI thread. pushMessage is
        // inserted verbatim as the chaynsData value, so it must be a valid JavaScript expression
        // such as JSON.
        post(object : Runnable {

            override fun run() {
                var strJavascript = "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});" +
                        "if (typeof chaynsEventPush != 'undefined'){" +
                        "chaynsEventPush.chaynsData = " + event.pushMessage + ";window.dispatchEvent(chaynsEventPush);}"

                evaluateJavascript(strJavascript, null)
            }
        })
    }

    @Subscribe
    fun onDavidServerChangedEvent(event: OnDavidServerChangedEvent) {
        // The callback receives the current default server and stays registered for later changes.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)
                    .callback(DavidServerResponse(SlitteApp.getDefaultServer()))
        }
    }

    /**
     * Forwards to the CLOSE_INTERNAL callback without removing it.
     */
    fun closeInternalFired(_object: String?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL).callback(_object)
        }
    }

    /**
     * Forwards to CLOSE_COMMUNICATION_VIEW and keeps the callback.
     */
    fun closeCommunicationViewFired(_object: String?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW).callback(
                    _object)
        }
    }

    /**
     * Forwards the recognised text list, which may be null, and keeps the callback.
     */
    fun fireSpeechToTextCallback(text: ArrayList<String>?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT).callback(text)
        }
    }

    /**
     * NFC counts as enabled while either the person-id callback or the rfid callback is
     * registered.
     */
    fun isNFCEnabled(): Boolean {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID) ||
                chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    }

    fun isNFCRecognitionOn(): Boolean {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)
    }

    val isNFCRfidCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    val isNFCPersonIDCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)

    /**
     * If the last load failed, the scanned text is handed to the page through the URL: current url
     * p with result abc loads p?tappAction=cc&ccUrl=abc. Otherwise it is wrapped in a scan
     * response with code 0.
     */
    fun fireQRCodeResult(_result: String?, _currentLocation: RequestGeoLocationCall.GeoLocation?) {
        if (chaynsWebViewClient.errorWhileLoading) {
            loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("tappAction", "cc").appendQueryParameter("ccUrl",
                    _result).build().toString())
        } else {
            fireQRCodeResult(QRScanCall.QRScanCallResponse(_result, _currentLocation, 0))
        }
    }

    /**
     * Priority: the web dialog's advanced callback, then this view's advanced one, then the simple
     * QR_CODE callback. Each path closes the sliding scanner. Advanced callbacks are used once.
     * The simple one is removed only outside isChaynsApp.
     */
    fun fireQRCodeResult(_result: Any?) {
        //QR callback registered in the tapp dialog
        if (WebDialog.getInstance().webViewDialog != null && WebDialog.getInstance().webViewDialog.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) == true) {
            WebDialog.getInstance().webViewDialog.chaynsWebView.getCallback(
                    ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(_result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            WebDialog.getInstance().webViewDialog.chaynsWebView.removeCallback(
                    ChaynsWebViewCallback.QR_CODE_ADVANCED)

            //advanced QR callback on this webview
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(_result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
            //simple QR callback on this webview
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE).callback(_result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            if (!SlitteApp.isChaynsApp()) {
                chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE)
            }
        }
    }

    /**
     * Only the advanced callback is dropped. The simple QR_CODE callback stays.
     */
    fun clearQRScannerCallback() {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        if (this.onScrollCallback != null) {
            onScrollCallback!!.onScroll(l, t)
        }
    }

    interface OnScrollWebViewCallback {
        fun onScroll(l: Int, t: Int)
    }

    fun setOnScrollListener(_listener: OnScrollWebViewCallback?) {
        onScrollCallback = _listener
    }

    override fun setTappActionCallback(callback: Callback<Map<String, Any>>) {
        tappActionCallback = callback
    }

    override fun setActionCallback(callback: Callback<Map<String, Any>>, actionType: SetActionCallbackCall.ActionTypes) {
        if (actionType == SetActionCallbackCall.ActionTypes.MAIL) {
            mailActionCallback = callback
        }
    }

    /**
     * Returns true only when a callback exists and the URI has a tappAction parameter. All
     * non-null parameters are passed on, e.g. x?tappAction=cc&ccUrl=abc gives {tappAction=cc,
     * ccUrl=abc}. Repeated names carry their first value. The callback stays registered.
     */
    fun executeTappActionCallBack(uri: Uri?): Boolean {
        if (this.tappActionCallback == null || uri == null) {
            return false
        }
        if (!uri.queryParameterNames.contains("tappAction")) {
            return false
        }

        val queryResponse = HashMap<String, Any>()
        uri.queryParameterNames.forEach {
            val value: String? = uri.getQueryParameter(it)
            if (value != null) {
                queryResponse[it] = value
            }
        }

        Log.d(TAG, "executeTappActionCallBack", LogData().add("uri", uri.toString()))

        tappActionCallback?.callback(queryResponse)

        return true
    }

    /**
     * Rebuilds the URI without the named query parameters, comparing names trimmed and
     * case-insensitively. The quick check searches the whole URI string, so a name found only in
     * the path still triggers a rebuild. The scheme, authority, path and fragment are kept, and
     * each remaining name keeps its first value.
     */
    fun removeQueryParameter(uri: Uri, vararg names: String): Uri {
        if (names.isEmpty()) return uri
        val uriString = uri.toString()
        val hasAnyOfTheParams =
                names.any { uriString.lowercase().contains(it.lowercase()) }
        if (!hasAnyOfTheParams) {
            return uri
        }
        val uriBuilder: Uri.Builder =
                Uri.Builder().scheme(uri.scheme).authority(uri.authority).path(uri.path).encodedFragment(uri.fragment)
        val queryParameterNames = uri.queryParameterNames
        for (key in queryParameterNames) {
            val normalizedKey = key.trim { it <= ' ' }.lowercase()
            if (!names.any {
                        it.trim { c -> c <= ' ' }.lowercase() == normalizedKey
                    }) {
                uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
        }
        return uriBuilder.build()
    }


    /**
     * A callback set after loading has finished fires at once with true when no load error
     * occurred. It is stored in every case for callWebviewLoadedCallback.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) {
        webviewLoadedCallback = callback
        if (!isWebViewLoading && callback != null) {
            callback.callback(!chaynsWebViewClient.errorWhileLoading)
        }
    }

    fun callWebviewLoadedCallback(value: Boolean) {
        webviewLoadedCallback?.callback(value)
    }

    fun disableChaynsWebViewClientErrorPage() {
        chaynsWebViewClient.setDisableErrorPage(true)
    }

    fun disableChaynsWebViewClientLongLoadTimeout() {
        chaynsWebViewClient.setDisableLongLoadTimeout(true)
    }

    fun didWebViewLoadErrorOccur(): Boolean {
        return chaynsWebViewClient.errorWhileLoading
    }

    /**
     * Does nothing once the site view exists. For a tab not yet marked as preloaded, it counts the
     * body's child nodes 1 s later and reports the count to LoadChecker.childCount, which
     * continues the check.
     */
    fun checkChaynsLoaded(tabID: Int) {

        if (SlitteActivity.getInstance() != null) {
            //already running chayns?
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.isChaynsSiteViewCreated) {
                return
            }
            Log.d("MA-TEST", "checkChaynsLoaded tabId: $tabID, isChaynsSiteViewCreated: " + SlitteActivity.getInstance()?.isChaynsSiteViewCreated)
            if (SlitteActivity.getInstance()!!.preLoadPagesStatus.get(tabID) == null ||
                    SlitteActivity.getInstance()!!.preLoadPagesStatus.get(tabID) == false) {
                Handler(Looper.getMainLooper()).postDelayed(
                        object : Runnable {
                            override fun run() {
                                loadUrl("javascript: var count = document.body.childNodes; LoadChecker.childCount(count.length);")
                            }
                        },
                        1000
                )
            }
        }
    }

    /**
     * Chrome client that tracks one fullscreen custom view (active while mTempCustomView is set),
     * opens popups and downloads externally, and routes console errors to the page's error
     * listeners.
     */
    open inner class ChaynsWebChromeClient : WebChromeClient() {
        private var mTempCustomView: View? = null
        private var mCallback: WebChromeClient.CustomViewCallback? = null
        private var customViewContainer: FrameLayout? = null
        private var mVideoProgressView: View? = null

        val isCustomViewActive: Boolean
            get() = mTempCustomView != null

        val webView: ChaynsWebView get() = this@ChaynsWebView

        /**
         * Gives WebView a bare child view through the transport message. Every navigation in it is
         * intercepted: for isChaynsApp the URL opens through an ACTION_VIEW intent, otherwise it
         * is dropped. Downloads always open externally. The popup itself is never shown.
         */
        override fun onCreateWindow(webView: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val newWebView = WebView(chaynsWebView.activity)
            newWebView.setWebViewClient(object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (SlitteApp.isChaynsApp()) {
                        chaynsWebView.activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    }
                    return true
                }

            })

            newWebView.setDownloadListener { downloadUrl, _, _, _, _ ->
                chaynsWebView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            }

            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()

            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // The request is answered by PermissionRunnable on the UI thread.
            chaynsWebView.activity.runOnUiThread(PermissionRunnable(request))
        }

        /**
         * Nothing happens without an active custom view. Otherwise the view is removed from its
         * container, the action bar returns and the state is cleared. Only then is WebView told
         * the view is hidden.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            if (mTempCustomView == null) {
                return
            }

            if (customViewContainer != null) {
                customViewContainer!!.visibility = View.GONE
                mTempCustomView!!.visibility = View.GONE
                customViewContainer!!.removeView(mTempCustomView)
            }

            val activity = chaynsWebView.activity
            if (activity is BaseFragmentActivity) {
                val actionBar = activity.supportActionBar
                actionBar?.show()
            }

            mTempCustomView = null

            if (mCallback != null) {
                mCallback!!.onCustomViewHidden()
            }

        }

        /**
         * A blank 1×1 bitmap replaces the default video poster.
         */
        override fun getDefaultVideoPoster(): Bitmap {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        /**
         * Inflated on first use and reused for every later video.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (mVideoProgressView == null) {
                val inflater = LayoutInflater.from(context)
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
            }
            return mVideoProgressView
        }

        /**
         * Sets the activity title. On WebViews with known caching issues, an unavailable-page
         * title while online clears the cache and finishes the activity 1 s later, at most once
         * until init resets reloadForError.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            chaynsWebView.activity.setTitle(title)

            if (TextUtils.isEmpty(title) || !SlitteApp.isWebViewWithKnownCachingIssues()) {
                return
            }

            if (title.equals("Webseite nicht verfügbar", ignoreCase = true)) {
                if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {
                    SlitteApp.clearCache()
                    Handler().postDelayed(Runnable {
                        if (!reloadForError) {
                            reloadForError = !reloadForError
                            chaynsWebView.activity.finish()
                        }

                    }, 1000)
                }

            }
        }

        /**
         * A second request while a view is active is refused at once. Fullscreen needs a
         * BaseFragmentActivity that provides an HTML5 video container. Otherwise the request is
         * refused and the view is not shown.
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            super.onShowCustomView(view, callback)

            if (mTempCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            mTempCustomView = view
            val activity = chaynsWebView.activity

            if (activity is BaseFragmentActivity) {
                customViewContainer = activity.getHTML5VideoContainer()

                if (customViewContainer == null) {
                    callback.onCustomViewHidden()
                    return
                }

                customViewContainer!!.visibility = View.VISIBLE
                customViewContainer!!.addView(view)
                mCallback = callback

                val actionBar = activity.supportActionBar
                actionBar?.hide()
            } else {
                callback.onCustomViewHidden()
            }
        }

        /**
         * Maps page progress 0 to 100 onto the window progress range 0 to 10000, e.g. 50 gives
         * 5000.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val activity = chaynsWebView.activity
            activity.window.setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100)
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Allows the origin, and passing false means the grant is not remembered.
            callback.invoke(origin, true, false)
        }


        /**
         * For console ERROR messages, every listener whose match string occurs in the text gets
         * the line, 0, the source id and the message. A net::ERR_FAILED message clears the cache
         * where caching issues are known and restarts the activity on the current tapp 2 s later.
         * The result is always the base class's.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val message = consoleMessage.message()
            if (message != null) {
                if (chaynsWebView.getErrorListener() != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    val listener = chaynsWebView.getErrorListener()

                    for ((stringMatcher, callback) in listener) {
                        if (message.contains(stringMatcher)) {
                            callback.callback(AddErrorListenerCall.AddErrorListenerCallResponse(consoleMessage.lineNumber(), 0, consoleMessage.sourceId(), message))
                        }
                    }
                }

                if (message.contains("net::ERR_FAILED")) {
                    if (SlitteApp.isWebViewWithKnownCachingIssues()) {
                        SlitteApp.clearCache()
                    }
                    Handler().postDelayed(
                            Runnable {
                                val intent = SlitteActivity.createStartIntent(context, true,
                                        SlitteApp.currentTappId)
                                context.startActivity(intent)
                            }, 2000)
                    return super.onConsoleMessage(consoleMessage)
                }

                return super.onConsoleMessage(consoleMessage)
            } else {
                return super.onConsoleMessage(consoleMessage)
            }
        }
    }

    /**
     * Script-facing checker. Its methods are called on a WebView background thread, so their work
     * is posted to the main looper or the UI thread.
     */
    class LoadChecker constructor(var activity: Activity, var webView: ChaynsWebView, var tabId: Int) {
        @JavascriptInterface
        fun onLoaded(result: String) {
            // A device model type of undefined means the page's API has not loaded, so
            // OnLoadedRunnable takes over. Any other value marks the tab as preloaded, but only
            // for isChaynsApp.
            if (result == "undefined") {
                activity.runOnUiThread(OnLoadedRunnable(tabId))
            }
            //main view -> update preLoadStatus
            else if (SlitteApp.isChaynsApp() && SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()!!.preLoadPagesStatus.put(tabId, true)
            }
        }

        @JavascriptInterface
        fun childCount(result: Int) {

            // An empty body forces a reload of the tapp 1 s later. Otherwise the page API is
            // probed 1 s later and the result is reported to onLoaded.
            if (result < 1) {
                //Error, reload currentView
                Handler(Looper.getMainLooper()).postDelayed(
                        object : Runnable {
                            override fun run() {
                                if (SlitteActivity.getInstance() != null) {
                                    SlitteActivity.getInstance()!!.forceReloadTapp(tabId)
                                }
                            }
                        },
                        1000
                )
            } else {
                Handler(Looper.getMainLooper()).postDelayed(
                        object : Runnable {
                            override fun run() {
                                webView.loadUrl("javascript: LoadChecker.onLoaded(typeof chayns.env.device.model);")
                            }
                        },
                        1000
                )
            }
        }
    }

    companion object {

        internal val TAG = ChaynsWebView::class.java.name

        const val GEOLOCATION_RESULTCODE = 5
        const val FILECHOOSER_RESULTCODE = 4
        const val INTENT_ACTION_BLUETOOTH_ENABLE = 16

        const val JS_PARAMS_ON_LOAD = "onLoad"
        const val JS_PARAMS_ON_FOCUS = "onFocus"
        const val JS_PARAMS_ON_LEAVE = "onLeave"
    }
}
