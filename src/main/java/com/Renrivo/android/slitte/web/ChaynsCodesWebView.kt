/*
 * Hosts a web page that runs the codes API and routes its JavaScript calls to native code through
 * a list of call factories. init builds a ChaynsCallsImpl first, then the factories that wrap it,
 * then the GeneralCallsInterface. After that it sets the user agent and clients and loads the page
 * with auth headers. Scan results come in through handleQRCodeResult and go to the first matching
 * QR callback. reloadForError and temporaryIntent are shared by onReceivedError,
 * handleQRCodeResult and onPageFinished, so a scan made after a load failure waits for a reload
 * and is then replayed.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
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
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData

class ChaynsCodesWebView : BaseChaynsWebView {

    companion object {
        private val TAG = ChaynsCodesWebView::class.java.name
    }

    private var mChaynsCalls: ChaynsCalls? = null
    private var mGeneralCallsInterface: GeneralCallsInterface? = null
    private var chaynsWebView: ChaynsCallsImpl? = null
    /**
     * Set by any load error reported to the client and cleared by initFactories or by the first
     * scan result after the error, which starts a reload.
     */
    private var reloadForError: Boolean = false
    /**
     * Holds one scan result until the next onPageFinished; a second stash before then replaces the
     * first.
     */
    private var temporaryIntent: Intent? = null

    /** Told when the smart-client page of the site view has finished loading. */
    var onPageFinishedInterface: OnPageFinishedInterface? = null

    fun interface OnPageFinishedInterface {
        fun onPageFinished()
    }
    /**
     * Property initializers run before each constructor body, so this already exists when init and
     * initFactories register it as the QR_CODE callback.
     */
    private val qrCodeCallback: IValueCallback<*> = QrCodeCallback(this@ChaynsCodesWebView)
    var b: ByteArray? = null

    /**
     * Each constructor calls init once the superclass and the property initializers have run,
     * which wires the bridge and starts the first page load.
     */
    constructor(_context: Context?) : super(_context) {
        init()
    }

    constructor(_context: Context, attrs: AttributeSet) : super(_context, attrs) {
        init()

    }

    constructor(_context: Context?, attrs: AttributeSet?, defStyle: Int) : super(_context, attrs, defStyle) {
        init()

    }

    private fun init() {
        // Must be assigned before initFactories runs, because every factory that takes the bridge
        // dereferences chaynsWebView with !!.
        chaynsWebView = ChaynsCallsImpl(this, context as Activity, TabManager.getINSTANCE().getTapp(SlitteActivity.getFirstTappId()), null, null)
        mChaynsCalls = ChaynsCalls(initFactories())
        mGeneralCallsInterface = GeneralCallsInterface(mChaynsCalls, chaynsWebView)
        chaynsWebView?.setBackgroundColor(Color.TRANSPARENT)
        val ws = settings
        //Set user Agent
        var ua = ws.userAgentString
        // Joins two string resources with a hyphen and places the result in the user agent's
        // parentheses.
        val siteID = context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2)
        val huaweiServicesVersionCode = SlitteApp.getHuaweiServicesVersionCode()
        // -1 is treated as no services version, so the hms token is added only for other values.
        if (huaweiServicesVersionCode != -1) {
            ua += " hms/$huaweiServicesVersionCode"
        }
        // With version code 500, location 12 and site id "a-b", this appends " chayns/500 (App;
        // 12; a-b)".
        ua += " chayns/" + StaticMethods.getVersionCode(context) + " (App; " + context.resources.getInteger(R.integer.locationid) + "; " + siteID + ")"
        if ("release".contains("hockeyapp") || "release".contains("debug")) {
            ua = "$ua internal"
        }
        ws.userAgentString = ua
        ws.setGeolocationEnabled(true)
        ws.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Runs after every finished load, reloads included, so the codes API is set up
                // again each time the page is replaced.
                ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView!!)

                // Replays only after the API is prepared, so a result stashed during an error
                // reload reaches a ready page, and is then cleared so it fires only once.
                if (temporaryIntent != null) {
                    handleQRCodeResult(temporaryIntent!!)
                    temporaryIntent = null
                }
            }

            // Every error goes on to set reloadForError, including errors for subresources.
            // Logging happens only for the two API scripts and code resolution, matched by exact
            // URL or by prefix.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                val url = request.url.toString()
                val logData = LogstashData().add("url", url).add("errorCode", error.errorCode).add("description", error.description)
                // Person id is attached only when both the manager instance and its personID are
                // non-null.
                LoginManager.getInstance()?.personID?.let { logData.personId = it }
                if (url == ChaynsCodesHelper.getChaynsAPIURL(context)) {
                    Log.e(TAG, "Failed to load chaynsAPI", logData)
                } else if (url == ChaynsCodesHelper.getChaynsCodesAPIUrl(context)) {
                    Log.e(TAG, "Failed to load codesAPI", logData)
                } else if (url.contains("https://webapi.renrivo.com/ChaynsCodeAdministration/v1.0/Chaynscode/")) {
                    Log.e(TAG, "Failed to resolve chayns code", logData)
                }

                reloadForError = true
                super.onReceivedError(view, request, error)
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // JS errors are logged as warnings, and returning true stops the default console
                // handling; other levels go to the default handling.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w(TAG, "JS error occurred", LogData().add("message", consoleMessage.message()))
                    return true
                } else {
                    return super.onConsoleMessage(consoleMessage)
                }
            }
        }

        loadCodesAPI()
    }

    private fun loadCodesAPI() {
        val headers = HashMap<String, String>()
        // Throws if LoginManager has no instance; the Authorization header is sent only when a web
        // token exists.
        val bearer = LoginManager.getInstance()!!.webToken
        bearer?.let { headers.put("Authorization", "Bearer $it") }
        headers["X-mychanys"] = StaticMethods.getVersionCode(SlitteApp.getAppContext()).toString()
        headers["chayns-login"] = 1.toString()

        // Posting queues the load on the view's message queue, so it runs after the current init
        // work has finished.
        this.post {
            val url = SlitteURLHelper.replaceURLParams(context.resources.getString(R.string.chayns_codes_api_webview_url))

            loadUrl(url, headers)
        }
    }

    /**
     * initialize the chaynsFactories
     *
     * @return List<Object> chaynsFactories
     */
    private fun initFactories(): ArrayList<Any> {
        // Factories are handed to ChaynsCalls in this order; each bridge-based one shares the
        // single ChaynsCallsImpl created in init.
        val chaynsFactories = ArrayList<Any>()
        chaynsFactories.add(ChaynsAudioFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsBeaconFactory())
        chaynsFactories.add(ChaynsBluetoothFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsDataFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsDialogFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsLoginFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsNetworkFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsNFCFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsQRCodeFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsTappFactory(chaynsWebView!!))
        ChaynsUIActionFactory.TAG
        chaynsFactories.add(ChaynsUIActionFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsUIFactory(chaynsWebView!!, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        chaynsFactories.add(ChaynsGeoLocationFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsFTLFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsSumupPaymentFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsPaymentFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsDeviceFactory(chaynsWebView!!))

        chaynsFactories.add(ChaynsBleDevicesFactory(chaynsWebView!!))
        ChaynsARFactory.TAG
        chaynsFactories.add(ChaynsARFactory(chaynsWebView!!))
        chaynsFactories.add(ChaynsOtaFactory(chaynsWebView!!))
        ChaynsCompassFactory.TAG
        chaynsFactories.add(ChaynsCompassFactory(chaynsWebView!!))

        reloadForError = false

        // The !! throws if the flag is unset. When the flag is true, QR_CODE is bound to
        // qrCodeCallback so scans reach it when no advanced callback is waiting.
        if (SlitteApp.isEnableSlidingQrScanner!!) {
            chaynsWebView!!.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }

        return chaynsFactories
    }

    fun handleQRCodeResult(data: Intent?) {
        // A page load failure sets reloadForError; the first scan result afterwards triggers a
        // reload and is stashed so onPageFinished can replay it once the codes API is prepared
        // again. The result is not fired right away, so it is delivered only once.
        if (reloadForError) {
            loadCodesAPI()
            reloadForError = false

            temporaryIntent = data
            return
        }

        // A plain QR result wins over a CC action result. An intent with neither extra, or a null
        // intent, still fires a null result so the waiting callback gets an answer.
        if (data?.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) == true) {
            var location: RequestGeoLocationCall.GeoLocation? = null

            if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                // The geo extra is optional; when it is missing, location stays null and the
                // result is sent without it.
                location = data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) as RequestGeoLocationCall.GeoLocation?
            }

            // extras cannot be null here because hasExtra just returned true.
            fireQRCodeResult(data.extras!!.getString(CameraActivity.INTENT_QR_CODE_RESULT),
                    location)
        } else if (data?.hasExtra("INTENT_CC_ACTION_RESULT") == true) {
            // The CC action result arrives as a JSON string, is parsed to a JsonElement and is
            // wrapped before being sent.
            fireQRCodeResult(CCAction.CCActionResultWrapper(BaseUtil.gson.fromJson(data.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement::class.java)))
        } else {
            fireQRCodeResult(null, null)
        }
    }

    /**
     * Packs the scanned text and the optional location into a QRScanCallResponse, with 0 as its
     * third argument.
     */
    fun fireQRCodeResult(_result: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(_result, geoLocation, 0))
    }

    /**
     * Sends the result to one callback at most, checked in order: the dialog web view's advanced
     * callback, then this view's advanced callback, then its plain QR_CODE callback. If none is
     * registered, the result is dropped.
     */
    fun fireQRCodeResult(result: Any?) {

        if (WebDialog.getInstance().webViewDialog != null
                && WebDialog.getInstance().webViewDialog.chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            WebDialog.getInstance().webViewDialog.chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(result)
            // Each delivery path closes the sliding scanner, but only when a SlitteActivity
            // instance exists.
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
            }
            // Advanced callbacks are removed after one delivery, so a new scan request must
            // register again.
            WebDialog.getInstance().webViewDialog.chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(result)
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
            }
            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE).callback(result)
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()!!.closeSlidingQRScanner()
            }
            // In the chayns app the plain QR_CODE callback stays registered across scans; in other
            // apps it is removed after one delivery, like the advanced ones.
            if (!SlitteApp.isChaynsApp()) {
                chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE)
            }
        }
    }
}
