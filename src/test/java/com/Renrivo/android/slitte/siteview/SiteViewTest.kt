package com.Renrivo.android.slitte.siteview

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.Renrivo.android.chayns.api.models.LocationSettings
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import standin.server.StandInServer
import java.util.Date

/** The site view (ChaynsLocationFragment + ChaynsLocationWebView) opened over the running app, as a scanned site code opens it. */
@RunWith(RobolectricTestRunner::class)
class SiteViewTest {
    private lateinit var app: ActivityController<SlitteActivity>
    private val activity get() = app.get()
    private val fragment: ChaynsLocationFragment? get() = activity.navigationManager?.chaynsLocationFragment
    private val web: ChaynsLocationWebView get() = fragment!!.webView!!
    private val context get() = RuntimeEnvironment.getApplication()
    private var locationSettings: LocationSettings? = null

    @Before
    fun startApp() {
        StandInServer.start()
        LoginHost.reset()
        locationSettings = SettingsManager.getINSTANCE().locationSettings
        app = Site.start()
        Site.until { TabManager.getINSTANCE().currentTappId == Site.FIRST }
    }

    @After
    fun reset() {
        LoginHost.reset()
        SlitteApp.setPlayStream(false)
        LoginManager.serversMap.clear()
        SettingsManager::class.java.getDeclaredField("locationSettings").apply { isAccessible = true }.set(SettingsManager.getINSTANCE(), locationSettings)
    }

    /** Opens a site as a scanned site code does (QRScannerSlidingDialog.handleChaynsCode) and waits for its page to load. */
    private fun open(url: String, siteId: String, forceSelectLocation: Boolean = true, animate: Boolean = true): String {
        val bundle = Bundle()
        bundle.putString("INTENT_EXTRA_URL_EXTERN", url)
        bundle.putBoolean("INTENT_LOGIN", true)
        bundle.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
        bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation)
        bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", animate)
        bundle.putString("INTENT_SITEID", siteId)
        val before = fragment?.webView?.let { shadowOf(it).lastLoadedUrl }
        loads.clear()
        activity.createChaynsSiteView(bundle)
        Site.describe = { "site view loaded $loads" }
        // app time passes too: reopening another site blanks the view and loads it a second later (ShowLocationRunnable)
        Site.until { Site.after(50); loaded(before) }
        repeat(10) { Site.after(50); Thread.sleep(20); loaded(before) }
        return shadowOf(web).lastLoadedUrl
    }

    /** The pages the site view loaded since [before] (about:blank left out). */
    private val loads = mutableListOf<String>()

    private fun loaded(before: String?): Boolean {
        val url = fragment?.webView?.let { shadowOf(it).lastLoadedUrl }
        if (url != null && url != before && url != "about:blank" && loads.lastOrNull() != url) loads.add(url)
        return loads.isNotEmpty()
    }

    private fun close() {
        activity.closeChaynsSiteView()
        Site.until { Site.after(50); fragment == null }
        Site.after(1000)
    }

    @Test
    fun opensSiteAtItsRedirectedAddressWithDesignAndHeaders() {
        assertTrue(LoginHost.login(LoginHost.ANNA))
        open("https://sites.example/12345-67890", "12345-67890")
        // the HEAD check followed the site's redirect to its first tapp page; the colour mode parameter is added; one load
        assertEquals(listOf("https://sites.example/12345-67890/tapp/index/250357?deviceColorMode=0"), loads)
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        assertEquals("1", headers["chayns-login"])
        assertEquals("Bearer " + LoginManager.instance!!.webToken, headers["Authorization"])
        // the design request gave the site's colour to the activity and the site view
        Site.until { activity.chaynsSiteViewColor == "#0055A4" }
        assertEquals("#0055A4", fragment!!.chaynsSiteMainColor)
        // and its icon came into the site view's centre
        Site.until { activity.centerIcon?.drawable != null }
        // a site the server does not know keeps its address as given
        assertEquals("https://sites.example/99999-99999?deviceColorMode=0", open("https://sites.example/99999-99999", "99999-99999"))
    }

    @Test
    fun lastPositionOfEachSiteIsRestoredOnlyWhileSavingIsOn() {
        open("https://sites.example/12345-67890", "12345-67890", forceSelectLocation = false)
        val news = "https://sites.example/12345-67890/tapp/index/250359?deviceColorMode=0"
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, news, false)
        close()
        assertEquals(news, open("https://sites.example/12345-67890", "12345-67890", forceSelectLocation = false))
        close()
        // another site on the same host has its own position
        assertEquals("https://sites.example/77890-12140/tapp/index/310001?deviceColorMode=0", open("https://sites.example/77890-12140", "77890-12140", forceSelectLocation = false))
        close()
        // the settings screen's "save last site position" switched off
        Preferences.setPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", false)
        assertEquals("https://sites.example/12345-67890/tapp/index/250357?deviceColorMode=0", open("https://sites.example/12345-67890", "12345-67890", forceSelectLocation = false))
    }

    @Test
    fun colourModeParameterFollowsTheDeviceNightMode() {
        val night = Configuration(activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        app.configurationChange(night)
        Site.settle()
        assertEquals("https://sites.example/12345-67890/tapp/index/250357?deviceColorMode=1", open("https://sites.example/12345-67890", "12345-67890"))
        // a given parameter is replaced, not added again
        assertEquals("https://sites.example/12345-67890/tapp/index/250359?deviceColorMode=1",
            open("https://sites.example/12345-67890/tapp/index/250359?deviceColorMode=0", "77890-12140"))
    }

    @Test
    fun animatesInAndOutAndCloses() {
        open("https://sites.example/12345-67890", "12345-67890")
        assertTrue(fragment!!.isShown)
        // the in animation's start showed the site's centre icon
        assertSame(fragment!!.centerIcon, activity.centerIcon)
        assertEquals("12345-67890", activity.currentSiteId)
        close()
        // the out animation's end cleared the site
        assertNull(activity.currentSiteId)
        assertFalse(activity.navigationManager!!.isShowLocation)
    }

    @Test
    fun backGoesThroughTheSiteHistoryThenClosesTheSite() {
        val start = open("https://sites.example/12345-67890", "12345-67890")
        val news = "https://sites.example/12345-67890/tapp/index/250359"
        // the page's history as the web engine keeps it: the site's start, a tapp, the same tapp with a parameter
        shadowOf(web).pushEntryToHistory(start)
        shadowOf(web).pushEntryToHistory(news)
        shadowOf(web).pushEntryToHistory("$news?id=7")
        activity.onBackPressed()
        // the same page with other parameters is skipped
        assertEquals(start, web.copyBackForwardList().currentItem!!.url)
        assertTrue(activity.navigationManager!!.isShowLocation)
        activity.onBackPressed()
        Site.until { Site.after(50); fragment == null }
    }

    @Test
    fun linksLeaveForTheirAppsOrStayInTheSite() {
        val page = open("https://sites.example/12345-67890", "12345-67890")
        val client = shadowOf(web).webViewClient
        client.doUpdateVisitedHistory(web, page, false)
        val started = shadowOf(activity)
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+4912345"))
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example?subject=Hi"))
        assertEquals("a@b.example", started.nextStartedActivity.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // an intent link no app takes opens its fallback in the browser
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=org.none.example;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"))
        assertEquals(Uri.parse("https://fallback.example/"), started.nextStartedActivity.data)
        // the site's own links stay, another host opens in a custom tab of the device's browser
        val chrome = PackageInfo()
        chrome.packageName = "com.android.chrome"
        chrome.applicationInfo = ApplicationInfo()
        chrome.applicationInfo!!.packageName = chrome.packageName
        shadowOf(context.packageManager).installPackage(chrome)
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sites.example/12345-67890/tapp/index/250359"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
        val tab = started.nextStartedActivity
        assertEquals(Uri.parse("https://elsewhere.example/page"), tab.data)
        assertEquals("com.android.chrome", tab.`package`)
        // a selectTapp link selects the app's own tapp
        assertTrue(client.shouldOverrideUrlLoading(web, "chayns-60021-08989://selectTapp?TappID=250359"))
        Site.until { TabManager.getINSTANCE().currentTappId == Site.NEWS }
    }

    @Test
    fun sslErrorsAreAcceptedOnlyForChaynsAndDavidServers() {
        open("https://sites.example/12345-67890", "12345-67890")
        val client = shadowOf(web).webViewClient
        LoginManager.serversMap["77892-10814"] = "https://david.example:8443/api"
        fun accepted(issuedTo: String, error: Int = SslError.SSL_IDMISMATCH): Boolean {
            val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
            val certificate = SslCertificate("CN=$issuedTo", "CN=Stand-in CA", Date(0), Date(System.currentTimeMillis() + 86_400_000))
            client.onReceivedSslError(web, handler, SslError(error, certificate, "https://sites.example/"))
            return shadowOf(handler).wasProceedCalled()
        }
        assertTrue(accepted("*.chayns.net"))
        assertTrue(accepted("david.example"))
        assertFalse(accepted("attacker.example"))
        // checking a certificate leaves the David servers the app knows as they are
        assertEquals(mapOf("77892-10814" to "https://david.example:8443/api"), LoginManager.serversMap)
        // a certificate that is not trusted is refused, whatever name it carries
        assertFalse(accepted("*.chayns.net", SslError.SSL_UNTRUSTED))
        assertFalse(accepted("david.example", SslError.SSL_UNTRUSTED))
    }

    @Test
    fun loadErrorsShowTheErrorPageAndDownloadsOpenOutside() {
        val page = open("https://sites.example/12345-67890", "12345-67890")
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "host lookup"
        }
        val errorPage = fragment!!.vChaynsSite!!.findViewById<View>(R.id.errorContent)
        // a failed image of the page is no reason for the error page
        client.onReceivedError(web, request("https://sites.example/logo.png"), error)
        assertTrue(errorPage.visibility != View.VISIBLE)
        client.onReceivedError(web, request(page), error)
        assertEquals(View.VISIBLE, errorPage.visibility)
        // its retry button reloads; the page loading without error takes the error page away
        errorPage.findViewById<View>(R.id.errorButton).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageStarted(web, page, null)
        client.onPageFinished(web, page)
        Site.until { Site.after(50); errorPage.visibility == View.GONE }
        // a download goes to the app that shows it
        shadowOf(web).downloadListener.onDownloadStart("https://sites.example/files/menu.pdf", "", "", "application/pdf", 10)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://sites.example/files/menu.pdf"), view.data)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun audioStreamStartsOnResumeAsThePreferencesSay() {
        // the site's settings name a radio stream (as the location settings request answers it)
        val stream = "https://sites.example/radio/live.mp3"
        val settings = Gson().toJsonTree(SettingsManager.getINSTANCE().locationSettings).asJsonObject
        settings.addProperty("radioStream", stream)
        SettingsManager.getINSTANCE().saveLocationSettingsResponse(Gson().fromJson("""{"success":true,"data":$settings}""", LocationSettingsResponse::class.java))
        open("https://sites.example/12345-67890", "12345-67890")
        fun resumed(): Intent? {
            val shadowApp = shadowOf(context)
            while (shadowApp.nextStartedService != null) { }
            app.pause().resume()
            Site.settle()
            return generateSequence { shadowApp.nextStartedService }.firstOrNull { it.component?.className == AudioStreamService::class.java.name }
        }
        assertNull(resumed())
        Preferences.setPreference(context, "PREF_AUDIO_PLAY_ON_START", true)
        val start = resumed()!!
        assertEquals("com.Renrivo.android.slitte.START_STREAM", start.action)
        assertEquals(stream, start.getStringExtra("INTENT_EXTRA_STREAM_URL"))
        // Wi-Fi only without Wi-Fi: a playing stream is stopped, none is started
        Preferences.setPreference(context, "PREF_AUDIO_ONLY_ON_WIFI", true)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        SlitteApp.setPlayStream(true)
        assertEquals("com.Renrivo.android.slitte.STOP_STREAM", resumed()!!.action)
        SlitteApp.setPlayStream(false)
        assertNull(resumed())
        // the app going to the background stops the stream unless it may play in the background
        SlitteApp.setPlayStream(true)
        val background = ActivityManager.RunningAppProcessInfo(context.packageName, android.os.Process.myPid(), null)
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))
        Preferences.setPreference(context, "PREF_AUDIO_PLAY_IN_BACKGROUND", true)
        app.pause().stop()
        Thread.sleep(500)
        Site.settle()
        assertTrue(SlitteApp.isPlayStream())
        app.restart().resume()
        Preferences.setPreference(context, "PREF_AUDIO_PLAY_IN_BACKGROUND", false)
        app.pause().stop()
        Site.until { !SlitteApp.isPlayStream() }
    }
}
