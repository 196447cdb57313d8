/*
 * Drives the launched app through StartHost and LoginHost to check how a tapp's page is loaded and
 * served: whether a Bearer header or a posted token goes with the load, whether indexed resources
 * are answered from the tapp's cache, and whether app events and file choices come back to the
 * page as evaluated JavaScript. Each test selects tapps by id through onSelectTabEvent and polls
 * the main looper until a NewURLFragment's web view for that id has something recorded.
 * Process-wide singletons (ResourceManager, LoginManager, SlitteApp's server maps) outlive a test,
 * so launch and reset clear them before and after every run.
 */
package com.Renrivo.android.slitte.web

import android.os.Bundle
import android.os.Looper
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.ResourceManager
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.TimeUnit
import java.time.Duration

/**
 * Tapp pages as the site's data (stand-in server, sites/378.json) describes them, from the launched app: the
 * Bearer token for a tapp that asks for it, the tapp's local resource cache, app events to a page.
 */
@RunWith(RobolectricTestRunner::class)
class TappLoadTest {
    /**
     * Set anew by launch before every test; open and the tests read fragments, shadows and started
     * intents from it.
     */
    private lateinit var activity: SlitteActivity

    @Before
    fun launch() {
        // The session and the singletons are cleared before StartHost.launch, so the new app
        // starts logged out and reads its resource index and servers afresh.
        LoginHost.dropStaleSession()
        resetResources()
        forgetSmartClient()
        activity = StartHost.launch()
    }

    @After
    fun reset() {
        // Undoes what a test left in process-wide state, so the next launch inherits no login,
        // resource index or known servers.
        LoginHost.reset()
        resetResources()
        forgetSmartClient()
    }

    /** The resource index is read once a process; each test's app has its own files. */
    private fun resetResources() {
        // Nulls the static INSTANCE field through reflection, so the next use of ResourceManager
        // builds a new instance and reads the index again; cachingTappServesStoredResources relies
        // on this after writing its files.
        ResourceManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs the main looper's pending tasks; fragment transactions and page answers posted there
     * take effect only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Selects the tapp as the bottom bar does and returns its page's web view once it is loaded. */
    private fun open(tappId: Int): ChaynsWebView {
        activity.onSelectTabEvent(OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        // Up to 200 rounds of idling plus a 20 ms sleep; a view counts only when its tag is a Tab
        // with the wanted tappID and its shadow has recorded a loaded URL, since loading takes
        // more than one looper pass.
        for (i in 0 until 200) {
            idle()
            val view = activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>()
                    .mapNotNull { it.webView }.firstOrNull { (it.tag as? Tab)?.tappID == tappId }
            if (view != null && shadowOf(view).lastLoadedUrl != null) return view
            Thread.sleep(20)
        }
        // Reached only when no matching loaded view appeared within all rounds.
        throw AssertionError("tapp $tappId not loaded")
    }

    @Test
    fun bearerTokenOnlyForTappThatAsksForIt() {
        // Login must succeed first, so the web token read next is the one the NEWS load should
        // carry.
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val token = LoginManager.instance!!.webToken
        val news = open(NEWS)
        // The header must be exactly "Bearer " followed by the web token.
        assertEquals("Bearer $token", shadowOf(news).lastAdditionalHttpHeaders["Authorization"])
        val start = open(START)
        // The ?. lets the check pass also when START's load recorded no header map at all.
        assertNull(shadowOf(start).lastAdditionalHttpHeaders?.get("Authorization"))
    }

    @Test
    fun cachingTappServesStoredResources() {
        // Builds a cache in the app's resources/webview folder: the body in a file named by the
        // entry id, and index.json mapping that id to a URL and a MIME type.
        val dir = File(FileManager.getAppPath(activity) + "/resources/webview").apply { mkdirs() }
        File(dir, "7").writeText("body{color:red}")
        File(dir, "index.json").writeText("""[{"id":"7","url":"https://sites.example/style.css","mimeType":"text/css"}]""")
        // The index is read once per instance, so it must be dropped after the files exist and
        // before the tapp opens.
        resetResources()

        val news = open(NEWS)
        // Calling the client's shouldInterceptRequest directly plays the web engine asking for a
        // resource; the answer carries text/css from the index, UTF-8 and the stored body.
        val stored = shadowOf(news).webViewClient.shouldInterceptRequest(news, "https://sites.example/style.css")
        assertEquals("text/css", stored.mimeType)
        assertEquals("UTF-8", stored.encoding)
        assertEquals("body{color:red}", stored.data.reader().readText())
        // A URL not in the index gets null, which leaves the fetch to the web view.
        assertNull(shadowOf(news).webViewClient.shouldInterceptRequest(news, "https://sites.example/other.css"))
        val start = open(START)
        // START does not use the cache, so even the indexed URL is not answered from it.
        assertNull(shadowOf(start).webViewClient.shouldInterceptRequest(start, "https://sites.example/style.css"))
    }

    @Test
    fun serverChangeReachesLoggedInFirstTapp() {
        // The page registers the callback name onServer through its chaynsCalls object before the
        // login.
        val start = open(START)
        (shadowOf(start).getJavascriptInterface("chaynsCalls") as CallsInterface)
                .chaynsCall("""{"action":"registerDavidServerChange","callback":"onServer"}""")
        assertTrue(LoginHost.login(LoginHost.ANNA))
        StartHost.settle()
        // back in the foreground, the availability check finds Anna's server (smartclient.json): the page hears of it
        StartHost.controller.pause().stop()
        process(Lifecycle.Event.ON_STOP)
        StartHost.settle()
        StartHost.controller.restart().start()
        process(Lifecycle.Event.ON_START)
        StartHost.controller.resume()
        // Waits up to 30 s of wall time, idling the main looper 100 ms at a time, until the last
        // evaluated script starts with onServer.
        val end = System.currentTimeMillis() + 30_000
        while (shadowOf(start).lastEvaluatedJavascript?.startsWith("onServer") != true && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        // The whole script must match, so the callback gets an object whose server field is the
        // server the login's data holds.
        assertEquals("onServer({\"server\":\"77892-20002\"});", shadowOf(start).lastEvaluatedJavascript)
    }

    /**
     * Drives ProcessLifecycleOwner's registry by hand; the event is only handled when the registry
     * is not already in its target state, for example ON_STOP is skipped when the state is already
     * CREATED.
     */
    private fun process(event: Lifecycle.Event) {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (registry.currentState != event.targetState) registry.handleLifecycleEvent(event)
    }

    /** The smart-client state the LoginManager singleton and SlitteApp keep across tests. */
    private fun forgetSmartClient() {
        // Nothing to clear when no LoginManager exists yet.
        val login = LoginManager.instance ?: return
        // Smart-client status goes back to NOT_SET, and the server maps and the default server
        // held by LoginManager and SlitteApp are emptied.
        login.isSmartClientActive = LoginManager.SmartClientStatus.NOT_SET
        LoginManager.serversMap.clear()
        SlitteApp.setDavidServers(HashMap())
        SlitteApp.setDefaultServer(null)
    }

    @Test
    fun pageUploadsChosenFileToItsServer() {
        // Logged in first; the page then asks for an upload to the serverUrl it names.
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val start = open(START)
        val page = shadowOf(start)
        val calls = page.getJavascriptInterface("chaynsCalls") as CallsInterface
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val file = File(activity.cacheDir, "report.pdf").apply { writeText("%PDF report") }
        // Sends uploadFile with the given callback name, answers the activity started for result
        // with OK and the data, or with CANCELED when result is null, then polls up to 30 s for a
        // script starting with that name and returns it.
        fun chooseAndWait(callback: String, result: android.content.Intent?): String {
            assertTrue(calls.chaynsCall("""{"action":"uploadFile","value":{"serverUrl":"https://files.example/upload","accept":["application/pdf"]},"callback":"$callback"}"""))
            idle()
            val chooser = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(chooser.intent, if (result != null) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, result)
            val end = System.currentTimeMillis() + 30_000
            while (page.lastEvaluatedJavascript?.startsWith(callback) != true && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                idle()
            }
            return page.lastEvaluatedJavascript
        }
        val answer = chooseAndWait("onUpload", android.content.Intent().setData(android.net.Uri.fromFile(file)))
        // The answer must be exactly onUpload with a one-element array whose url lies under the
        // upload address and ends in .pdf; group 1 captures that url.
        val url = Regex("^onUpload\\(\\[\\{\"url\":\"(https://files\\.example/upload/[^\"]+\\.pdf)\"}]\\);$").find(answer)?.groupValues?.get(1)
        assertTrue(answer, url != null)
        // the server holds the file under the address it answered
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url!!).build()).execute().use {
            assertEquals("%PDF report", it.body()!!.string())
        }
        // Once the upload is answered the activity holds no upload server.
        assertNull(activity.getFileUploadServer())
        // cancelled: the page gets null
        assertEquals("onCancelled(null);", chooseAndWait("onCancelled", null))
    }

    @Test
    @Config(shadows = [PostingWebView::class])
    fun postUrlTappGetsTheTokenPosted() {
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val token = LoginManager.instance!!.webToken
        // Selects the tapp without open(), because open() waits for a recorded load and this page
        // is posted.
        activity.onSelectTabEvent(OnSelectTapEvent(PRIVACY, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        var posted: PostingWebView? = null
        // Same polling as open, but the match is a PRIVACY view whose PostingWebView shadow holds
        // a posted URL.
        for (i in 0 until 200) {
            idle()
            posted = activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().mapNotNull { it.webView }
                    .filter { (it.tag as? Tab)?.tappID == PRIVACY }.map { Shadow.extract<PostingWebView>(it) }
                    .firstOrNull { it.postedUrl != null }
            if (posted != null) break
            Thread.sleep(20)
        }
        // The post goes to the tapp's index address for PRIVACY, and its body is the form field
        // TobitAccessToken set to the web token.
        assertTrue(posted!!.postedUrl, posted.postedUrl!!.startsWith("https://sites.example/12345-67890/tapp/index/$PRIVACY"))
        assertEquals("TobitAccessToken=$token", String(posted.postedData!!))
        // a tapp that does not ask for it gets no POST
        val news = open(NEWS)
        // NEWS still loads through open, and its shadow records no post.
        assertNull(Shadow.extract<PostingWebView>(news).postedUrl)
    }

    @Test
    fun audioStreamStatusReachesSitePage() {
        // Opens a site view from a bundle holding the external URL and the site id.
        val bundle = Bundle()
        bundle.putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/12345-67890")
        bundle.putString("INTENT_SITEID", "12345-67890")
        activity.createChaynsSiteView(bundle)
        var site: ChaynsLocationWebView? = null
        // Up to 250 rounds, each advancing the main looper's clock 50 ms, until the location
        // fragment's web view exists and has its chaynsLocationCalls object.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            site = activity.navigationManager?.chaynsLocationFragment?.webView
            if (site != null && shadowOf(site).getJavascriptInterface("chaynsLocationCalls") != null) break
            Thread.sleep(20)
        }
        val page = shadowOf(site!!)
        (page.getJavascriptInterface("chaynsLocationCalls") as CallsInterface)
                .chaynsCall("""{"action":"getRadioInfo","callback":"onRadio"}""")
        idle()
        // Status 3 with the flag true answers streamUrl and status; the failing event with error
        // type 2 and a text answers streamUrl, errorType and description, with no status.
        EventBus.getInstance().post(OnAudioStreamStatusChangedEvent("https://radio.example/live.mp3", 3, true))
        idle()
        assertEquals("onRadio({\"streamUrl\":\"https://radio.example/live.mp3\",\"status\":3});", page.lastEvaluatedJavascript)
        EventBus.getInstance().post(OnAudioStreamStatusChangedEvent("https://radio.example/live.mp3", 0, false, 2, "stream not reachable"))
        idle()
        assertEquals("onRadio({\"streamUrl\":\"https://radio.example/live.mp3\",\"errorType\":2,\"description\":\"stream not reachable\"});",
                page.lastEvaluatedJavascript)
    }

    /**
     * Tapp ids from the site's data; START is used as the tapp that asks for no token and has no
     * cache.
     */
    companion object {
        const val START = 250357
        const val NEWS = 250359
        const val PRIVACY = 250362
    }
}

/** The web engine's side of a POST (Robolectric's web view records loads, not posts). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * Set by the last postUrl call; null means the view never posted.
     */
    var postedUrl: String? = null
    var postedData: ByteArray? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray?) {
        postedUrl = url
        postedData = postData
    }
}
