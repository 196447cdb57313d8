/*
 * Builds the activity with Robolectric, installs one tab group whose only tab points at TAPP,
 * selects it and keeps the resulting NewURLFragment, its ChaynsWebView and that view's shadow.
 * Tests then act as the web engine or as the page: they call the view's WebViewClient and
 * WebChromeClient directly, or send JSON through the chaynsCalls JavaScript object. Outcomes are
 * read from the shadow's last loaded URL and last evaluated script, from views in the fragment and
 * from intents the activity started. Most answers are posted to the main looper, so each step
 * idles it before checking.
 */
package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.os.Looper
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The web layer from the running app with a tapp selected; the page's part is played through its JavaScript objects. */
@RunWith(RobolectricTestRunner::class)
class WebLayerTest {
    private lateinit var activity: SlitteActivity
    private lateinit var fragment: NewURLFragment
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ShadowWebView

    @Before
    fun openTapp() {
        // A fresh activity per test; TabManager is a process singleton, so the tabs are set again
        // below and replace whatever an earlier test left.
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val tab = Tab()
        tab.tappID = TAPP
        tab.name = "Start"
        tab.text = "Start"
        // Two placeholders: ##colormode## is filled with 0 and an unknown one with empty text, as
        // loadsTappPageWithPlaceholdersFilled checks.
        tab.url = "https://sites.example/tapp/$TAPP?color=##colormode##&x=##unknown##"
        tab.setLoadOnFirstShow(true)
        TabManager.getINSTANCE().setTabs(arrayListOf(TabGroup(1, "A", arrayListOf(tab))), arrayListOf<Tapp>(), false)
        // Selects by tapp id, the same way the bottom bar does.
        activity.onSelectTabEvent(OnSelectTapEvent(TAPP, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        var found: NewURLFragment? = null
        // Up to 200 rounds of idling and a 20 ms sleep until the first NewURLFragment has a web
        // view; found!! fails the setup when none appeared.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            found = activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().firstOrNull()
            if (found?.webView != null) break
            Thread.sleep(20)
        }
        fragment = found!!
        webView = fragment.webView
        page = shadowOf(webView)
    }

    /**
     * Sends the JSON to the page's chaynsCalls object, requires it to return true, then idles so
     * the posted answer is evaluated.
     */
    private fun call(json: String) {
        val calls = page.getJavascriptInterface("chaynsCalls") as CallsInterface
        assertTrue(calls.chaynsCall(json))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsTappPageWithPlaceholdersFilled() {
        val url = page.lastLoadedUrl
        // Worked through: color=##colormode##&x=##unknown## becomes color=0&x= and a further &
        // begins the parameters the app appends; no ## marker may remain.
        assertTrue(url, url.startsWith("https://sites.example/tapp/$TAPP?color=0&x=&"))
        assertFalse(url, url.contains("##"))

        // A .pdf address is loaded through the gview viewer with the original address as its url
        // parameter.
        webView.loadUrl("https://docs.example/a.pdf")
        assertTrue(page.lastLoadedUrl.startsWith("http://docs.google.com/gview?embedded=true&url=https://docs.example/a.pdf"))
    }

    @Test
    fun pullToRefreshReloadsTappUrlWithoutCache() {
        // checkReload goes back to the tab's own URL, not the page last loaded, and sets the cache
        // mode to LOAD_NO_CACHE.
        webView.loadUrl("https://elsewhere.example/")
        webView.checkReload()
        assertTrue(page.lastLoadedUrl, page.lastLoadedUrl.startsWith("https://sites.example/tapp/$TAPP?color=0"))
        assertEquals(android.webkit.WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
    }

    @Test
    fun pageLifecycleMarksLoadedOrShowsErrorScreen() {
        // The client's callbacks are invoked directly, playing the engine's start, finish and
        // error.
        val client = page.webViewClient
        val url = page.lastLoadedUrl
        val tab = webView.tag as Tab
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tab.isUrlLoaded)

        // An error for the current URL clears isUrlLoaded and makes tvTappError visible.
        client.onReceivedError(webView, -2, "host lookup", url)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(tab.isUrlLoaded)
        assertEquals(android.view.View.VISIBLE, fragment.requireView().findViewById<android.view.View>(com.Renrivo.android.slitte.R.id.tvTappError).visibility)

        // the blank page that replaces the failed one keeps the error screen
        val blank = page.lastLoadedUrl
        // After an error the view loads about:blank; finishing that page must neither mark the tab
        // loaded nor hide the error.
        assertTrue(blank, blank.startsWith("about:blank"))
        client.onPageStarted(webView, blank, null)
        client.onPageFinished(webView, blank)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(tab.isUrlLoaded)
        assertEquals(android.view.View.VISIBLE, fragment.requireView().findViewById<android.view.View>(com.Renrivo.android.slitte.R.id.tvTappError).visibility)
    }

    @Test
    fun urlMarkersRegisterPageHooks() {
        val client = page.webViewClient
        // The ##onactivate=...## marker is cut from the loaded URL, and its script runs after the
        // page finishes, with "onFocus" as argument.
        webView.loadUrl("https://sites.example/tapp/$TAPP?a=1##onactivate=onShow()##")
        assertFalse(page.lastLoadedUrl, page.lastLoadedUrl.contains("##") || page.lastLoadedUrl.contains("onactivate"))
        client.onPageStarted(webView, page.lastLoadedUrl, null)
        client.onPageFinished(webView, page.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onShow(\"onFocus\")", page.lastEvaluatedJavascript)

        // ##documentready## makes the finish run ChaynsDocumentReady with a JSON object.
        webView.loadUrl("https://sites.example/tapp/$TAPP?b=2##documentready##")
        client.onPageStarted(webView, page.lastLoadedUrl, null)
        client.onPageFinished(webView, page.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.startsWith("ChaynsDocumentReady({"))

        // a caption button's marker goes, and the placeholders after it are still filled
        webView.loadUrl("https://sites.example/tapp/$TAPP?c=1##captionbutton=Share,onShare()##&pro=##pro##")
        // Worked through: c=1##captionbutton=Share,onShare()##&pro=##pro## becomes c=1&pro=0.
        assertTrue(page.lastLoadedUrl, page.lastLoadedUrl.startsWith("https://sites.example/tapp/$TAPP?c=1&pro=0"))
    }

    @Test
    fun watchdogShowsErrorScreenForPageThatNeverFinishes() {
        val client = page.webViewClient
        val url = page.lastLoadedUrl
        val error = fragment.requireView().findViewById<android.view.View>(com.Renrivo.android.slitte.R.id.tvTappError)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        // After a finished load, 61 s pass with no error screen, because the watchdog acts only on
        // a started page that never finishes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertEquals(android.view.View.GONE, error.visibility)

        client.onPageStarted(webView, url, null)
        // A start without finish: at 59 s still no error, at 61 s the error screen shows and
        // isUrlLoaded is false, so the limit lies between 59 and 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(59))
        assertEquals(android.view.View.GONE, error.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(android.view.View.VISIBLE, error.visibility)
        assertFalse((webView.tag as Tab).isUrlLoaded)
    }

    @Test
    fun interceptsUrlsThePageOpens() {
        val client = page.webViewClient
        val app = shadowOf(activity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4912345"))
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example?subject=Hi"))
        val mail = app.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://x.example/song.mp3"))
        assertEquals("audio/*", app.nextStartedActivity.type)
        assertTrue(client.shouldOverrideUrlLoading(webView, "slitte://something"))
        // An ordinary https address is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
    }

    @Test
    fun pageCallReachesFactoryAndAnswers() {
        // isLoggedIn answers false since nobody is logged in here.
        call("""{"action":"isLoggedIn","callback":"onLogin"}""")
        assertEquals("onLogin(false);", page.lastEvaluatedJavascript)
        call("""{"action":"generateQRCode","value":{"data":"hello"},"callback":"onQr"}""")
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.startsWith("onQr(\""))
        // An action given as a number is dispatched too; this one answers through errorCallback
        // with -4.
        call("""{"action":272,"value":{"url":"https://x.example/model.txt"},"callback":"onAr","errorCallback":"onArError"}""")
        assertEquals("onArError(-4);", page.lastEvaluatedJavascript)

        // Compass data needs an accelerometer and a magnetic field sensor; after one reading of
        // each the page gets a value whose directionDescription is N.
        val sensors = activity.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        call("""{"action":"getCompassData","value":{"onGoing":false,"interval":0},"callback":"onCompass"}""")
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.81f)).build())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), floatArrayOf(0f, 30f, -40f)).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.startsWith("onCompass({\"value\":") &&
                page.lastEvaluatedJavascript.contains("\"directionDescription\":\"N\""))
    }

    @Test
    fun chaynsCallUrlReachesFactory() {
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView,
                "chayns://chaynscall/%7B%22action%22%3A%22isLoggedIn%22%2C%22callback%22%3A%22cb%22%7D"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cb(false);", page.lastEvaluatedJavascript)
    }

    @Test
    fun loadCheckerMarksTappLoaded() {
        // onLoaded on the LoadChecker object marks TAPP as true in the activity's
        // preLoadPagesStatus map; the page also carries a WebViewResizer object.
        val checker = page.getJavascriptInterface("LoadChecker") as ChaynsWebView.LoadChecker
        checker.onLoaded("object")
        assertEquals(true, activity.preLoadPagesStatus[TAPP])
        assertNotNull(page.getJavascriptInterface("WebViewResizer"))
    }

    @Test
    fun appEventReachesPageCallback() {
        // A callback registered for server changes gets the OnDavidServerChangedEvent posted on
        // the EventBus; with no server known the argument is null.
        call("""{"action":"registerDavidServerChange","callback":"onServer"}""")
        EventBus.getInstance().post(OnDavidServerChangedEvent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onServer(null);", page.lastEvaluatedJavascript)
    }

    @Test
    fun permissionRequestResultReachesPage() {
        // A permission request for email answers false here.
        call("""{"action":"requestPermissions","value":{"permissions":["email"]},"callback":"onPermission"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onPermission(false);", page.lastEvaluatedJavascript)
    }

    @Test
    fun hiddenCodesWebViewLoadsCodesApi() {
        // The activity keeps a static hidden web view for the codes page; its load sends the
        // chayns-login header as 1 and it has its own chaynsCalls object.
        val codes = SlitteActivity.chaynsCodesWebView!!
        assertTrue(shadowOf(codes).lastLoadedUrl, shadowOf(codes).lastLoadedUrl.startsWith("https://codes.example/app/?siteId="))
        assertEquals("1", shadowOf(codes).lastAdditionalHttpHeaders["chayns-login"])
        assertNotNull(shadowOf(codes).getJavascriptInterface("chaynsCalls"))
    }

    @Test
    fun chromeClientGrantsGeolocationAndChoosesFile() {
        val chrome = page.webChromeClient
        var allowed: Boolean? = null
        // Geolocation prompts are allowed at once through the callback.
        chrome.onGeolocationPermissionsShowPrompt("https://sites.example",
                GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(true, allowed)

        // For a file choice the app starts an activity for result; the content URI returned with
        // OK reaches the ValueCallback as a one-element array.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, params))
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(chooser)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/a.pdf")))
        assertEquals("content://files/a.pdf", chosen?.single().toString())
    }

    @Test
    fun confirmDialogAnswersPressedButton() {
        // confirm shows WebDialog's web view with the message URL-encoded after a #; the dialog
        // page's close with buttonType 1 answers onConfirm(1) and hides the dialog.
        call("""{"action":"confirm","value":{"title":"Title","message":"Sure?","okText":"Ok","cancelText":"Cancel"},"callback":"onConfirm"}""")
        val dialog = shadowOf(WebDialog.getInstance().webViewDialog)
        assertTrue(dialog.lastLoadedUrl, dialog.lastLoadedUrl.contains("#") && dialog.lastLoadedUrl.contains("Sure%3F"))
        val pageSide = dialog.getJavascriptInterface("WebDialog")
        // close is looked up by reflection and made accessible, since the interface object is only
        // held as an untyped value.
        pageSide.javaClass.getMethod("close", String::class.java).also { it.isAccessible = true }
                .invoke(pageSide, """{"buttonType":1}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onConfirm(1);", page.lastEvaluatedJavascript)
        assertFalse(WebDialog.getInstance().isWebDialogIsShown)

        // the back key cancels the dialog: no button
        call("""{"action":"confirm","value":{"title":"Title","message":"Again?","okText":"Ok","cancelText":"Cancel"},"callback":"onConfirm2"}""")
        // Back while the dialog shows answers -1 and closes only the dialog, not the activity.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onConfirm2(-1);", page.lastEvaluatedJavascript)
        assertFalse(WebDialog.getInstance().isWebDialogIsShown)
        assertFalse(activity.isFinishing)
    }

    companion object {
        /**
         * The tab built in openTapp uses this id.
         */
        const val TAPP = 250357
    }
}
