/*
 * Hosts location web content in a WebView. The init block sets the WebView settings and a custom
 * user agent, then builds a ChaynsCallsImpl bridge and hands it to a list of call factories.
 * Events from the EventBus are forwarded to JavaScript callbacks, which the bridge stores under
 * ChaynsWebViewCallback keys, and each forward is a lookup on that bridge. Outgoing URLs pass
 * through addUrlParams to set a deviceColorMode query value. The site-aware loadUrl overloads can
 * restore a per-site last position that updateHistory saves in SharedPreferences. The host must
 * call onResume and onPause to register and unregister the view on both buses, and destroy to
 * clear callbacks before the WebView is released.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebHistoryItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.Renrivo.android.account.api.models.Account
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface
import com.Renrivo.android.chayns.calls.PaymentCallsInterface
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.CLOSE_INTERNAL
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.FILE_CHOOSER
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.LOGIN
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.NFC_PERSONID
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.NFC_RECOGNITION
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.NFC_RFID
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.QR_CODE
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.QR_CODE_ADVANCED
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback.UPLOAD_IMAGE
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.squareup.otto.Subscribe
import com.renrivo.android.utilities.ble.ride.ExternalRideManager
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.net.URI
import java.net.URISyntaxException

/**
 * The context must be an Activity, because the init block casts it for ChaynsCallsImpl and any
 * other Context throws ClassCastException during construction.
 */
class ChaynsLocationWebView(context: Context) : BaseChaynsWebView(context) {

    companion object {
        private val TAG: String = ChaynsLocationWebView::class.java.getName()
    }

    /**
     * Read by onLoggedInEvent: when it is true at a successful login, a facebookLogin script call
     * is posted and the flag is reset to false, so one setting triggers at most one call.
     */
    var hasInitiateFacebookConnect = false
    /**
     * Bridge shared by all factories and by every event handler below; all callback lookups,
     * registrations and removals in this class go through it.
     */
    var chaynsWebView: IChaynsWebView
    /**
     * Readable from outside, and written only through setActionCallback.
     */
    var mailActionCallback: Callback<Map<String, Any>>? = null
        private set
    /**
     * Last URL written by updateHistory; a repeat of the same URL skips the preferences write.
     */
    var lastUpdateUrl: String? = null

    /**
     * Built in init from the factory list and shared with the two call interfaces created there.
     */
    private lateinit var chaynsCalls: ChaynsCalls
    var paymentCallsInterface: PaymentCallsInterface
    /**
     * Set by the site-aware loadUrl overloads and used to name the SharedPreferences file for last
     * positions; while it is null, updateHistory writes nothing and checkLastPosition returns its
     * input unchanged.
     */
    private var siteId: String? = null

    init {
        val settings: WebSettings = settings
        settings.javaScriptEnabled = true

        // UserAgent setzen
        var userAgent = settings.userAgentString
        // The -1 result leaves the hms token out of the user agent.
        val huaweiServicesVersionCode = SlitteApp.getHuaweiServicesVersionCode()
        if (huaweiServicesVersionCode != -1) {
            userAgent += " hms/" + huaweiServicesVersionCode
        }
        // For example, with default agent UA, hms code 5, version code 42, locationid 7 and site
        // ID s1, this gives "UA hms/5 mychayns/42 (Web; 7; s1)". It throws if the app context is
        // null.
        val customUserAgent = userAgent + " mychayns/" + StaticMethods.getVersionCode(SlitteApp.getAppContext()) +
                " (Web; " + SlitteApp.getAppContext()!!.getResources().getInteger(R.integer.locationid) +
                "; " + SlitteApp.getSiteID() + ")"
        // internal build types get marked in the user agent
        settings.setUserAgentString(
            if ("release".contains("hockeyapp") || "release".contains("debug")) customUserAgent + " internal"
            else customUserAgent
        )

        // Pinch zoom stays available, but no on-screen zoom buttons are drawn.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // The page is laid out at the width from its viewport meta tag, and it is zoomed out to
        // fit the screen when first loaded.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Audio and video may start from script without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // With multiple windows off, links that target a new window load in this same view.
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false

        // HTTPS pages may load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)

        // enable navigator.geolocation
        settings.setGeolocationEnabled(true)
        // The path is built as the files directory plus "/data/<package>/databases/".
        settings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/databases/")
        settings.domStorageEnabled = true
        settings.setAppCachePath(SlitteApp.getAppContext()!!.cacheDir.absolutePath)
        settings.mediaPlaybackRequiresUserGesture = false

        // Fixed at 100 percent, so page text keeps the size the page declares.
        settings.textZoom = 100

        //Initiation Factories
        chaynsWebView = ChaynsCallsImpl(this, context as Activity, getTag() as Tab?, null, null)
        val factories = initFactories()
        chaynsCalls = ChaynsCalls(factories)
        ChaynsLocationCallsInterface(chaynsCalls!!, chaynsWebView!!)
        // This interface shares the same ChaynsCalls and bridge as the location calls interface.
        paymentCallsInterface = PaymentCallsInterface(chaynsCalls!!, chaynsWebView!!)

        try {
            // If registration fails, the failure is only logged; the view still works but gets no
            // events until onResume registers it again.
            EventBus.getInstance().register(this)
        } catch (ex: Exception) {
            Log.v(TAG, "Eventbus registration in constructor", LogData().add("ex_message",ex.message))
        }

        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // Transparent so the hosting layout shows until the page paints its own background.
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * True if either the RFID or the person-ID callback is registered; onProCard uses it before
     * answering NFC_PERSONID.
     */
    fun isNFCEnabled(): Boolean {
        return chaynsWebView!!.hasCallback(NFC_RFID) || chaynsWebView!!.hasCallback(
            NFC_PERSONID
        )
    }

    fun isNFCRecognitionOn(): Boolean {
        return chaynsWebView!!.hasCallback(NFC_RECOGNITION)
    }

    fun isNFCRfidCallbackOn(): Boolean {
        return chaynsWebView!!.hasCallback(NFC_RFID)
    }

    fun isNFCPersonIDCallbackOn(): Boolean {
        return chaynsWebView!!.hasCallback(NFC_PERSONID)
    }

    /**
     * Only a SlitteActivity.MyWebViewClient gets the history hook; with any other client,
     * navigation never reaches updateHistory and no last position is saved.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        super.setWebViewClient(client)
        if (client is SlitteActivity.MyWebViewClient) {
            client.updateHistoryCallback = object :ValueCallback<String> {
                override fun onReceiveValue(url: String) {
                    updateHistory(url)
                }
            }
        }
    }

    /**
     * Saves the reported URL as "last_position" in the current site's preferences file, which
     * checkLastPosition reads on a later load.
     */
    private fun updateHistory(url: String) {
        var editor: SharedPreferences.Editor? = null
        try {
            Log.v(TAG, "update_history",LogData().add("url",url))
            System.out.println("update_history " + url)
            val oldUrl = lastUpdateUrl
            // Comparing with lastUpdateUrl avoids rewriting the same value on repeated reports.
            if (oldUrl == url) {
                return
            }

            // With no siteId there is no preferences file; the method returns, lastUpdateUrl stays
            // unchanged and the editor stays null.
            val prefs = getPreferences(siteId) ?: return
            editor = prefs.edit()
            editor.putString("last_position", url)
            lastUpdateUrl = url
        } finally {
            // Runs on every exit path, but commits only when an editor was created; apply writes
            // to disk asynchronously.
            editor?.apply()
        }
    }

    /**
     * Passes the URL through as given, with no color parameter and no last-position check; callers
     * that want the parameter call addUrlParams first, as onLoggedInEvent does.
     */
    override fun loadUrl(url: String) {
        super.loadUrl(url)
    }

    /**
     * The header overload, unlike the single-argument one, always adds the color parameter.
     */
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        super.loadUrl(addUrlParams(url), additionalHttpHeaders)
    }

    /**
     * The last position is checked first, so a restored URL also gets its deviceColorMode value
     * rewritten to the current mode.
     */
    fun loadUrl(url: String, siteId: String?, forceIgnoreLastPosition: Boolean) {
        this@ChaynsLocationWebView.siteId = siteId
        var url = url
        if (!forceIgnoreLastPosition) {
            url = checkLastPosition(url)
        }
        super.loadUrl(addUrlParams(url))
    }

    fun loadUrl(
        url: String,
        additionalHttpHeaders: Map<String, String>,
        siteId: String?,
        forceIgnoreLastPosition: Boolean
    ) {
        this@ChaynsLocationWebView.siteId = siteId
        // Here the parameter is added before the last-position check, so a restored URL is loaded
        // exactly as stored, and the comparison in checkLastPosition uses the parameterized URL.
        var url = addUrlParams(url)
        if (!forceIgnoreLastPosition) {
            url = checkLastPosition(url)
        }
        super.loadUrl(url, additionalHttpHeaders)
    }

    fun addUrlParams(url: String): String {
        var url = url
        // Empty URLs pass through unchanged. So does any URL with "javascript" anywhere in it, and
        // every URL when this is not the chayns app.
        if (!TextUtils.isEmpty(url) && !url.contains("javascript") && SlitteApp.isChaynsApp) {
            if (url.endsWith("/")) url = url.substring(
                0,
                url.length - 1
            )
            // The value is 1 when the activity's location color mode is DARK. Otherwise it follows
            // SlitteApp.isDarkModeOn. If no activity instance exists, the first test is false and
            // isDarkModeOn gets null.
            val colorModeString = "deviceColorMode=" +
                    (if (SlitteActivity.getInstance()
                            ?.locationColorMode == ColorManager.MODE.DARK
                    ) 1
                    else (if (SlitteApp.isDarkModeOn(SlitteActivity.getInstance())) 1 else 0))
            // An existing value of either kind is replaced in place, so the parameter is never
            // appended twice.
            if (url.contains("deviceColorMode=0")) {
                url = url.replace("deviceColorMode=0", colorModeString)
            } else if (url.contains("deviceColorMode=1")) {
                url = url.replace("deviceColorMode=1", colorModeString)
            } else {
                url = url + (if (url.contains("?")) '&' else '?') + colorModeString
            }
        }
        return url
    }

    /**
     * Returns the stored last position in place of the URL when four conditions hold: siteId is
     * set, the save-position setting is on, a position is stored, and it has the same authority as
     * the URL. Any exception returns the URL unchanged.
     */
    private fun checkLastPosition(_url: String): String {
        var url: String = _url
        try {
            if (siteId == null) {
                return url
            }

            // The "PREF_SAVE_LAST_SITE_POSITION_1" setting can disable restoring; when it is
            // absent, the Globals default applies.
            if (!Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_SAVE_LAST_SITE_POSITION_1",
                    Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION
                )
            ) {
                return url
            }

            val prefs = getPreferences(siteId)
            if (prefs != null) {
                val lastPositionUrl: String? = prefs.getString("last_position", null)
                if (lastPositionUrl != null) {
                    Log.v(TAG, "check_last_position " + url)
                    // Identical URLs need no parsing and come back as they are.
                    if (lastPositionUrl == url) {
                        return url
                    }

                    val lastPositionUri: Uri = Uri.parse(lastPositionUrl)
                    val newUri: Uri = Uri.parse(url)
                    // A stored value with no authority, such as "about:blank", is never restored.
                    if (lastPositionUri.getAuthority() == null) {
                        return url
                    }

                    // restore the last position only if it is on the same host.
                    if (lastPositionUri.getAuthority() == newUri.getAuthority()) {
                        url = lastPositionUrl
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        return url
    }

    /**
     * Each site gets its own file, named "ChaynsLocationWebView_" plus the siteId; site "12" uses
     * "ChaynsLocationWebView_12".
     */
    private fun getPreferences(siteId: String?): SharedPreferences? {
        if (siteId == null) {
            return null
        } else {
            return context.getSharedPreferences(
                "ChaynsLocationWebView_" + siteId,
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Callbacks are removed before the buses are left, so no event handler reaches a registered
     * JavaScript callback during teardown.
     */
    override fun destroy() {
        chaynsWebView!!.removeCallbacks()
        // If unregistering from the main bus throws, tappVisibilityChanged in the same block is
        // skipped; the error is logged and teardown continues.
        try {
            EventBus.getInstance().unregister(this)
            chaynsWebView!!.tappVisibilityChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "destroy", LogData().add("ex_message", ex.message))
        }
        // A separate try block, so a failure on the main bus does not keep the view registered on
        // the notification bus.
        try {
            EventBus.getNotificationInstance().unregister(this)
        } catch (ex: Exception) {
            Log.v(TAG, "destroy", LogData().add("ex_message", ex.message))
        }

        // The WebView itself is destroyed last, after the bridge has been notified.
        super.destroy()
    }

    /**
     * Builds the factory list that ChaynsCalls is created from; every factory receives the same
     * bridge instance.
     */
    private fun initFactories(): ArrayList<Any> {
        val list: ArrayList<Any> = ArrayList<Any>()
        list.add(ChaynsBluetoothFactory(chaynsWebView!!))
        list.add(ChaynsNFCFactory(chaynsWebView!!))
        list.add(ChaynsQRCodeFactory(chaynsWebView!!))
        list.add(
            ChaynsUIFactory(
                chaynsWebView!!,
                ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW
            )
        )
        list.add(ChaynsDataFactory(chaynsWebView!!))
        list.add(ChaynsPaymentFactory(chaynsWebView!!))
        list.add(ChaynsNetworkFactory(chaynsWebView!!))
        list.add(ChaynsLoginFactory(chaynsWebView!!))
        list.add(ChaynsUIActionFactory(chaynsWebView!!))
        list.add(ChaynsDialogFactory(chaynsWebView!!))
        list.add(ChaynsGeoLocationFactory(chaynsWebView!!))
        list.add(ChaynsDeviceFactory(chaynsWebView!!))
        list.add(ChaynsTappFactory(chaynsWebView!!))
        list.add(ChaynsDeviceFactory(chaynsWebView!!))
        list.add(ChaynsBleDevicesFactory(chaynsWebView!!))
        list.add(ChaynsAudioFactory(chaynsWebView!!))
        list.add(ChaynsARFactory(chaynsWebView!!))
        list.add(ChaynsCompassFactory(chaynsWebView!!))

        // A null flag counts as off. When the flag is on, scanned values reaching QR_CODE are
        // forwarded to ChaynsCodesHelper; a null value throws at the !! in the callback.
        if (SlitteApp.isEnableSlidingQrScanner == true) {
            chaynsWebView!!.setCallback(QR_CODE, object :IValueCallback<Any> {
                override fun callback(_object: Any?) {
                    ChaynsCodesHelper.forwardChaynsCode(
                        context,
                        chaynsWebView,
                        _object!!
                    )
                }
            })
        }
        return list
    }

    /**
     * WebView does not call this itself, so the host must call it. The two buses are left in
     * separate try blocks, so one failure does not skip the other.
     */
    override fun onPause() {
        super.onPause()
        try {
            EventBus.getInstance().unregister(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "onPause", LogData().add("ex_message",ex.message))
        }
        try {
            EventBus.getNotificationInstance().unregister(this)
        } catch (ex: Exception) {
            Log.v(TAG, "onPause", LogData().add("ex_message",ex.message))
        }


        // Unregister from external ride's connectivity service and bluetooth manager
        if (SlitteApp.isChaynsApp) {
            // Only for the chayns app; the ride manager for this context is destroyed on every
            // pause.
            ExternalRideManager.get(context).destroy()
        }
    }

    /**
     * The host must call this for the view to receive events again after onPause.
     */
    override fun onResume() {
        super.onResume()
        // Both registrations share one try, so an exception on the main bus skips the notification
        // bus registration.
        try {
            EventBus.getInstance().register(this)
            EventBus.getNotificationInstance().register(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "onResume", LogData().add("ex_message",ex.message))
        }

        // With autoplay on, handleAudioStream runs on every resume; because it toggles the stream,
        // a stream that is already playing is stopped.
        if (Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREF_AUDIO_PLAY_ON_START",
                false
            )
        ) {
            handleAudioStream()
        }
    }

    /**
     * Returns false when no stream URL is set, or when the wifi-only setting is on and wifi is
     * reported disconnected; otherwise it returns true.
     */
    private fun checkAudioButtonState(): Boolean {
        // Without an activity or connectivity service, wifi stays null and the wifi-only check
        // below does not block.
        val cm: ConnectivityManager? =
            SlitteActivity.getInstance()
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val wifi: NetworkInfo? = cm?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        // Ignore actions if we have no stream url
        if (TextUtils.isEmpty(SettingsManager.getINSTANCE().streamURL)) {
            return false
        }

        // Ignore actions if we set that we only need to stream on wifi
        if (Preferences.getPreference(
                SlitteApp.getAppContext(),
                "PREF_AUDIO_ONLY_ON_WIFI",
                false
            )
        ) {
            // In this wifi-only case, a playing stream is also stopped before the method returns
            // false.
            if (wifi != null && !wifi.isConnected()) {
                if (SlitteApp.isPlayStream()) {
                    // Stop the service
                    val i = Intent(SlitteApp.getAppContext(), AudioStreamService::class.java)
                    i.setAction("com.Renrivo.android.slitte.STOP_STREAM")
                    SlitteApp.getAppContext()!!.startService(i)

                    // The same flag that handleAudioStream sets after sending an intent to the
                    // service.
                    SingletonServiceManager.INSTANCE.isAudioStreamService = true
                }

                return false
            }
        }

        return true
    }

    /**
     * Toggles the stream service: it stops a playing stream and starts a stopped one, passing the
     * stream URL as an extra in both cases.
     */
    private fun handleAudioStream() {
        Log.v(TAG, "handleAudioStream")
        if (!checkAudioButtonState()) {
            return
        }
        val streamUrl: String? = SettingsManager.getINSTANCE().streamURL
        if (TextUtils.isEmpty(streamUrl)) {
            return
        }
        val i = Intent(SlitteApp.getAppContext(), AudioStreamService::class.java)

        // The action is chosen from the current play state, not from the autoplay setting.
        if (SlitteApp.isPlayStream()) {
            i.setAction("com.Renrivo.android.slitte.STOP_STREAM")
        } else {
            i.setAction("com.Renrivo.android.slitte.START_STREAM")
        }
        i.putExtra("INTENT_EXTRA_STREAM_URL", streamUrl)
        // startService can throw, for example when the app may not start services from the
        // background; the exception is caught and logged as an error.
        try {
            if (SlitteApp.getAppContext() != null) {
                SlitteApp.getAppContext()!!.startService(i)
            }
            SingletonServiceManager.INSTANCE.isAudioStreamService = true
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "handleAudioStream", LogData().add("ex_message", ex.message))
        }
    }

    /**
     * Wraps a raw scan result and optional location in a QRScanCallResponse before dispatch.
     */
    fun fireQRCodeResult(_result: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(_result, geoLocation, 0))
    }

    /**
     * Dispatch order: the open web dialog's QR_CODE_ADVANCED callback first, then this view's
     * QR_CODE_ADVANCED, and otherwise this view's QR_CODE. Each path closes the sliding scanner.
     */
    fun fireQRCodeResult(result: Any) {
        // The safe calls make a missing dialog, view or bridge count as no callback, so the next
        // branch is tried.
        if(WebDialog.getInstance().webViewDialog?.chaynsWebView?.hasCallback(QR_CODE_ADVANCED) == true) {
            WebDialog.getInstance().webViewDialog?.chaynsWebView?.getCallback(QR_CODE_ADVANCED)?.callback(result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            WebDialog.getInstance().webViewDialog?.chaynsWebView?.removeCallback(QR_CODE_ADVANCED)
        } else if(chaynsWebView.hasCallback(QR_CODE_ADVANCED)) {
            chaynsWebView.getCallback(QR_CODE_ADVANCED).callback(result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            chaynsWebView.removeCallback(QR_CODE_ADVANCED)
        } else {
            // QR_CODE is not removed, so it keeps receiving later scans; the advanced callbacks
            // above are removed after one result.
            chaynsWebView.getCallback(QR_CODE).callback(result)
            SlitteActivity.getInstance()?.closeSlidingQRScanner()
        }
    }

    /**
     * The recognition event goes to NFC_RECOGNITION if registered. Then, on a disconnect with a
     * silent-disconnect callback pending, that callback is handed to SlitteApp under the tab's
     * tapp ID and cleared, so it is handed over once. In other cases with a Tab tag, callbacks
     * under that ID are removed.
     */
    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {
        if (chaynsWebView.hasCallback(NFC_RECOGNITION)) {
            chaynsWebView.getCallback(NFC_RECOGNITION)!!.callback(event)
        }
        // If the tag is not a Tab in this case, nothing is handed over and the pending callback
        // stays set.
        if (chaynsWebView.nfcSilentDisconnectCallback != null && !event.isConnected()) {
            if (getTag() is Tab) {
                val tabTag: Tab = getTag() as Tab
                SlitteApp.addTappCallback(tabTag.getTappID(), chaynsWebView.nfcSilentDisconnectCallback)
                chaynsWebView.nfcSilentDisconnectCallback = null
            }
        } else if (getTag() is Tab) {
            // Reached on connect events, and on disconnect events with no pending
            // silent-disconnect callback.
            SlitteApp.removeTappCallbacks((getTag() as Tab).getTappID())
        }
    }

    /**
     * Answers card reads on the UI thread. NFC_PERSONID receives the account's personId, or the
     * RFID when there is no account. NFC_RFID receives the RFID. Both can fire for one event, and
     * neither callback is removed.
     */
    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")
        if (chaynsWebView.getActivity() == null) {
            return
        }

        // The event can arrive off the UI thread, so callbacks that touch the WebView are posted
        // to the activity.
        chaynsWebView.getActivity().runOnUiThread(object :Runnable {
            override fun run() {
                // RFID Handling
                if (isNFCEnabled() && chaynsWebView.hasCallback(NFC_PERSONID)) {
                    val cb = chaynsWebView.getCallback(NFC_PERSONID)
                    // A missing RFID is sent as an empty string rather than null.
                    if (_event.account != null) {
                        val account: Account = _event.account
                        cb.callback(account.personId)
                    } else {
                        cb.callback(if (_event.rfid != null) _event.rfid else "")
                    }
                }
                // The RFID callback gets the raw RFID, or an empty string, even when an account
                // was recognized.
                if (chaynsWebView.hasCallback(NFC_RFID) &&
                    chaynsWebView.hasCallback(NFC_RFID)) {
                    chaynsWebView.getCallback(NFC_RFID)!!.callback(if (_event.rfid != null) _event.rfid else "")
                }
            }
        })
    }

    /**
     * The value is passed through when a CLOSE_INTERNAL callback exists; the callback stays
     * registered.
     */
    fun closeInternalFired(_object: String?) {
        if (chaynsWebView.hasCallback(CLOSE_INTERNAL)) {
            chaynsWebView.getCallback(CLOSE_INTERNAL)!!.callback(_object)
        }
    }

    /**
     * The same pattern as closeInternalFired, with the CLOSE_COMMUNICATION_VIEW key.
     */
    fun closeCommunicationViewFired(_object: String?) {
        if (chaynsWebView.hasCallback(CLOSE_COMMUNICATION_VIEW)) {
            chaynsWebView.getCallback(CLOSE_COMMUNICATION_VIEW)?.callback(_object)
        }
    }

    /**
     * On logout, the bridge re-checks the access token on the UI thread; without an activity, the
     * event is ignored.
     */
    @Subscribe
    fun onLoggedOutEvent(_event: OnLoggedOutEvent?) {
        if (chaynsWebView.getActivity() != null) {
            chaynsWebView.getActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    chaynsWebView.checkAccessTokenChange()
                }
            })
        }
    }
    
    /**
     * A pending LOGIN callback is answered with SUCCESS and the current web token, whatever the
     * event's state, and is then removed.
     */
    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        // If the login manager or token is null, the !! throws inside the try; the error is logged
        // and LOGIN stays registered, because its removal comes after the call.
        if (chaynsWebView.getCallback(LOGIN) != null) {
            try {
                val tobitLoginResponse: TobitLoginResponse =
                    TobitLoginResponse(TobitLoginCall.STATES.SUCCESS, LoginManager.getInstance()!!.webToken!!)

                chaynsWebView.getCallback(LOGIN).callback(tobitLoginResponse)

                chaynsWebView.removeCallback(LOGIN)
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }

        // Only SUCCESS and ALREADY_LOGGED_IN trigger a refresh or token check; other states end
        // after the LOGIN step.
        if (_event.loginState == TobitLoginCall.STATES.SUCCESS || _event.loginState == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if (chaynsWebView.getActivity() != null) {
                chaynsWebView.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        if (getTag() is Tab) {
                            val tabTag: Tab = getTag() as Tab
                            if (SlitteApp.getTappURLParam(tabTag.getTappID()) != null) {
                                // A tab with a tapp URL parameter is fully reloaded from its
                                // stored URL. The single-argument loadUrl adds nothing, so
                                // addUrlParams is applied here.
                                this@ChaynsLocationWebView.loadUrl(
                                    addUrlParams(
                                        tabTag.url
                                    )
                                )
                            } else {
                                chaynsWebView.checkAccessTokenChange()
                            }
                        } else {
                            chaynsWebView.checkAccessTokenChange()
                        }
                    }
                })
            }

            // Runs only if a Facebook connect was started, and it clears the flag after sending
            // the call.
            if (hasInitiateFacebookConnect && chaynsWebView.getActivity() != null) {
                chaynsWebView.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        val fbid: String? = LoginManager.getInstance()!!.fBID
                        var name: String? = LoginManager.getInstance()!!.name
                        if (name != null) {
                            // Quotes are escaped because the name is embedded in double quotes
                            // inside a single-quoted JavaScript string.
                            name = name.replace("\"", "\\\"").replace("'", "\\'")
                        }
                        // The whole trimmed name is used, not just its first word; a null name is
                        // concatenated as the text null.
                        val firstName: String? = if (name != null) name.trim { it <= ' ' } else null
                        // Example: fbid "9" and name "A'B" give the script
                        // facebookLogin('"9","A\'B","0"'). A null fbid becomes "".
                        var param: String = "\"" + (fbid?:"") + "\"" + ",\"" + firstName + "\""
                        param += ",\"0\""

                        evaluateJavascript("facebookLogin('" + param + "')", null)

                        hasInitiateFacebookConnect = false
                    }
                })
            }
        }
    }

    /**
     * Delivers the chosen picture URL to UPLOAD_IMAGE once, then removes that callback. There is
     * no activity null check here, so a missing activity throws.
     */
    @Subscribe
    fun onChoosePictureEvent(_event: OnChoosePictureEvent) {
        chaynsWebView.getActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (chaynsWebView.hasCallback(UPLOAD_IMAGE)) {
                    chaynsWebView.getCallback(UPLOAD_IMAGE)!!.callback(_event.url)
                    chaynsWebView.removeCallback(UPLOAD_IMAGE)
                }

                // The choose-picture flag is cleared even when no upload callback was waiting.
                chaynsWebView.setIsChoosePicture(false)
            }
        })
    }

    /**
     * Delivers an upload response once to FILE_CHOOSER on the UI thread.
     */
    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {
        chaynsWebView.getActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // With no waiting callback, the upload server URL is left unchanged.
                if (!chaynsWebView.hasCallback(FILE_CHOOSER)) {
                    return
                }

                chaynsWebView.getCallback(FILE_CHOOSER).callback(event.response)

                chaynsWebView.removeCallback(FILE_CHOOSER)
                // The upload server URL is reset only after a response has been delivered.
                chaynsWebView.setFileUploadServerUrl(null)
            }
        })
    }

    /**
     * In fullscreen, an upward scroll that would land exactly at the top is dropped. For example,
     * at scrollY 40, deltaY -40 returns false without scrolling, but deltaY -1 still scrolls.
     */
    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // WebViewCompat.getWebChromeClient may only be called when this feature is supported, so
        // older WebViews skip the fullscreen check.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
            val wcc: WebChromeClient? = WebViewCompat.getWebChromeClient(this)
            if (wcc is SlitteActivity.ChaynsLocationWebChromeClient) {
                if (wcc.isFullscreen) {
                    if (deltaY == -scrollY && deltaY < -1) {
                        return false
                    }
                }
            }
        }

        return super.overScrollBy(
            deltaX,
            deltaY,
            scrollX,
            scrollY,
            scrollRangeX,
            scrollRangeY,
            maxOverScrollX,
            maxOverScrollY,
            isTouchEvent
        )
    }

    /**
     * Window and view visibility changes both go to the same handler, so one change can notify the
     * bridge twice.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        handleVisibilityChanged(visibility)
    }

    /**
     * This is called for visibility changes of this view or any of its ancestors; the passed
     * visibility is the new value of changedView.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        handleVisibilityChanged(visibility)
    }

    /**
     * Maps visibility to bridge events: VISIBLE sends "onFocus", and INVISIBLE or GONE sends
     * "onLeave". Failures are only logged.
     */
    private fun handleVisibilityChanged(visibility: Int) {
        if (visibility == View.VISIBLE) {
            try {
                // isShown also requires every ancestor to be visible and the view to be attached,
                // so a visible view inside a hidden parent sends no "onFocus".
                if (!isShown) {
                    return
                }

                chaynsWebView.tappVisibilityChanged("onFocus")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        } else if (visibility == View.INVISIBLE) {
            try {
                chaynsWebView.tappVisibilityChanged("onLeave")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        } else if (visibility == View.GONE) {
            try {
                chaynsWebView.tappVisibilityChanged("onLeave")
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
    }

    @JvmOverloads
    fun tryGoBack(isSinglePageApp: Boolean = false):Boolean {
        if (canGoBack()) {
            try {
                // The list is a snapshot taken at this moment; later navigation does not change
                // it.
                val webBackForwardList: WebBackForwardList = copyBackForwardList()

                val curIndex = webBackForwardList.currentIndex
                val curItem : WebHistoryItem = webBackForwardList.getItemAtIndex(curIndex)
                val curUrl = curItem.url

                var backIndex: Int? = null
                // Steps run from 1 to currentIndex, so index stays at 0 or above and the break is
                // only a guard.
                for (i in 1..(webBackForwardList.currentIndex)) {
                    val index = curIndex - i
                    if (index < 0) {
                        break
                    }
                    val tmpItem: WebHistoryItem = webBackForwardList.getItemAtIndex(index)
                    val tmpUrl = tmpItem.url
                    if (tmpUrl == getUrlWithoutParameters(curUrl)
                    ) {
                        continue
                    }
                    // Reaching a blank entry means there is no earlier page to return to, so the
                    // method returns false instead of going further back.
                    if (!TextUtils.isEmpty(tmpItem.url) && tmpItem.url == "about:blank") {
                        return false
                    }
                    backIndex = i
                    break
                }

                if (backIndex == null) {
                    return false
                }
                // The step count found above is negated to move backwards; a backIndex of 2 goes
                // back two entries.
                goBackOrForward(-backIndex)

                // reload filled web pages
                if (curIndex == backIndex && !isSinglePageApp) {
                    // Reached when backIndex equals curIndex, which means going back to the first
                    // history entry; unless isSinglePageApp is set, a reload is scheduled 100 ms
                    // later on this thread's looper.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val tmpWebHistoryItem: WebHistoryItem? = webBackForwardList.getCurrentItem()
                            if (tmpWebHistoryItem !=null) {
                                if (curUrl != tmpWebHistoryItem.url) {
                                    return
                                }

                                this@ChaynsLocationWebView.reload()
                            }
                        }
                    }, 100)
                }

                return true
            } catch (e: java.lang.Exception) {
                Log.v(TAG, e)
            }
        }

        return false
    }

    /**
     * Returns the URL without its query parameters.
     *
     * @throws URISyntaxException when URL is not complying with RFC 2396
     */
    @Throws(URISyntaxException::class)
    private fun getUrlWithoutParameters(url: String): String {
        val uri = URI(url)
        return URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
    }

    /**
     * Prepares the codes API on the bridge; setDOMReady makes the same call.
     */
    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * DOM-ready prepares the codes API exactly as injectChaynsCodeAPI does.
     */
    fun setDOMReady() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * Action types other than MAIL are ignored, and any stored mail callback stays in place.
     */
    override fun setActionCallback(
        callback: Callback<Map<String, Any>>,
        actionType: SetActionCallbackCall.ActionTypes
    ) {
        if (actionType === SetActionCallbackCall.ActionTypes.MAIL) {
            this.mailActionCallback = callback
        }
    }
}
