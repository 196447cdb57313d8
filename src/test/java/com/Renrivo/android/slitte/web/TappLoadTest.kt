package com.Renrivo.android.slitte.web

import android.os.Bundle
import android.os.Looper
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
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
import java.io.File
import java.time.Duration

/**
 * Tapp pages as the site's data (stand-in server, sites/378.json) describes them, from the launched app: the
 * Bearer token for a tapp that asks for it, the tapp's local resource cache, app events to a page.
 */
@RunWith(RobolectricTestRunner::class)
class TappLoadTest {
    private lateinit var activity: SlitteActivity

    @Before
    fun launch() {
        LoginHost.dropStaleSession()
        resetResources()
        activity = StartHost.launch()
    }

    @After
    fun reset() {
        LoginHost.reset()
        resetResources()
    }

    /** The resource index is read once a process; each test's app has its own files. */
    private fun resetResources() {
        ResourceManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Selects the tapp as the bottom bar does and returns its page's web view once it is loaded. */
    private fun open(tappId: Int): ChaynsWebView {
        activity.onSelectTabEvent(OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        for (i in 0 until 200) {
            idle()
            val view = activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>()
                    .mapNotNull { it.webView }.firstOrNull { (it.tag as? Tab)?.tappID == tappId }
            if (view != null && shadowOf(view).lastLoadedUrl != null) return view
            Thread.sleep(20)
        }
        throw AssertionError("tapp $tappId not loaded")
    }

    @Test
    fun bearerTokenOnlyForTappThatAsksForIt() {
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val token = LoginManager.instance!!.webToken
        val news = open(NEWS)
        assertEquals("Bearer $token", shadowOf(news).lastAdditionalHttpHeaders["Authorization"])
        val start = open(START)
        assertNull(shadowOf(start).lastAdditionalHttpHeaders?.get("Authorization"))
    }

    @Test
    fun cachingTappServesStoredResources() {
        val dir = File(FileManager.getAppPath(activity) + "/resources/webview").apply { mkdirs() }
        File(dir, "7").writeText("body{color:red}")
        File(dir, "index.json").writeText("""[{"id":"7","url":"https://sites.example/style.css","mimeType":"text/css"}]""")
        resetResources()

        val news = open(NEWS)
        val stored = shadowOf(news).webViewClient.shouldInterceptRequest(news, "https://sites.example/style.css")
        assertEquals("text/css", stored.mimeType)
        assertEquals("UTF-8", stored.encoding)
        assertEquals("body{color:red}", stored.data.reader().readText())
        assertNull(shadowOf(news).webViewClient.shouldInterceptRequest(news, "https://sites.example/other.css"))
        val start = open(START)
        assertNull(shadowOf(start).webViewClient.shouldInterceptRequest(start, "https://sites.example/style.css"))
    }

    @Test
    fun serverChangeReachesLoggedInFirstTapp() {
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val start = open(START)
        (shadowOf(start).getJavascriptInterface("chaynsCalls") as CallsInterface)
                .chaynsCall("""{"action":"registerDavidServerChange","callback":"onServer"}""")
        EventBus.getInstance().post(OnDavidServerChangedEvent())
        idle()
        assertEquals("onServer({\"server\":\"${SlitteApp.getDefaultServer()}\"});", shadowOf(start).lastEvaluatedJavascript)
    }

    @Test
    fun audioStreamStatusReachesSitePage() {
        val bundle = Bundle()
        bundle.putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/12345-67890")
        bundle.putString("INTENT_SITEID", "12345-67890")
        activity.createChaynsSiteView(bundle)
        var site: ChaynsLocationWebView? = null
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
        EventBus.getInstance().post(OnAudioStreamStatusChangedEvent("https://radio.example/live.mp3", 3, true))
        idle()
        assertEquals("onRadio({\"streamUrl\":\"https://radio.example/live.mp3\",\"status\":3});", page.lastEvaluatedJavascript)
        EventBus.getInstance().post(OnAudioStreamStatusChangedEvent("https://radio.example/live.mp3", 0, false, 2, "stream not reachable"))
        idle()
        assertEquals("onRadio({\"streamUrl\":\"https://radio.example/live.mp3\",\"errorType\":2,\"description\":\"stream not reachable\"});",
                page.lastEvaluatedJavascript)
    }

    companion object {
        const val START = 250357
        const val NEWS = 250359
    }
}
