/*
 * Robolectric tests for builds where isChaynsApp is false, covering opened pushes and the site
 * page's chaynsLocationCalls interface. openPush replays a notification tap: it pauses the
 * activity, delivers a SPLASH_INTENT_NOTIFICATION intent through the controller and resumes it.
 * idle then advances the main looper by 500 ms. The page's reaction is read from the shadow web
 * view's last evaluated JavaScript and compared with the string expected builds.
 */
package com.Renrivo.android.slitte.web

import android.content.Intent
import android.os.Looper
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.start.StartHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A site's own app (a build with another locationid, README: -Dlocationid=1214): an opened push reaches the page that
 * listens for page changes, the page switches its pull-to-refresh. In the chayns app's build these return at once (its
 * pushes select their tapp instead).
 */
@RunWith(RobolectricTestRunner::class)
class SiteAppWebTest {

    /**
     * Advances virtual time on the main looper only, with no real sleep, so work on other threads
     * is not waited for.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The push notification opened, as Android hands it to the running activity. */
    private fun openPush(tappId: Int, url: String, action: String) {
        // The new intent is delivered between pause and resume, the order the platform uses for a
        // running activity.
        StartHost.controller.pause()
        StartHost.controller.newIntent(Intent("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")
                .putExtra("tappId", tappId.toString()).putExtra("INTENT_EXTRA_URL_EXTERN", url).putExtra("INTENT_EXTRA_PUSH_ACTION", action))
        StartHost.controller.resume()
        idle()
    }

    /**
     * Builds the callback call the page should get: type 1, name pushNotification, the tapp id,
     * params, location 1214, the action, and a url with params as its query. For example, tapp
     * 310003 with params reservation gives a url ending in /tapp/310003?reservation.
     */
    private fun expected(callback: String, tappId: Int, params: String, action: String) =
            "$callback({\"type\":1,\"name\":\"pushNotification\",\"value\":{\"tappId\":$tappId,\"params\":\"$params\"," +
                    "\"locationId\":1214,\"action\":\"$action\",\"url\":\"https://sites.example/1214/tapp/$tappId?$params\"}});"

    @Test
    fun openedPushReachesTheListeningPage() {
        if (SlitteApp.isChaynsApp) return
        val activity = StartHost.launch()
        val page = shadowOf(StartHost.currentWebView(activity)!!)
        // a site's own app shows the site's page, whose calls go through its site web view
        val calls = page.getJavascriptInterface("chaynsLocationCalls") as CallsInterface

        // a push opened before the page listens is kept for it, and given once
        openPush(310003, "https://sites.example/1214/tapp/310003?reservation", "reserve")
        // Registering for type 1 with callback onChange is what releases the push kept from
        // before.
        calls.chaynsCall("""{"action":"pageChangeListener","value":{"active":true,"types":[1]},"callback":"onChange"}""")
        idle()
        assertEquals(expected("onChange", 310003, "reservation", "reserve"), page.lastEvaluatedJavascript)

        // while it listens, a push goes to it at once
        openPush(310004, "https://sites.example/1214/tapp/310004?contact", "call")
        assertEquals(expected("onChange", 310004, "contact", "call"), page.lastEvaluatedJavascript)

        // a page listening to other changes only gets no push
        calls.chaynsCall("""{"action":"pageChangeListener","value":{"active":true,"types":[2]},"callback":"onOther"}""")
        idle()
        openPush(310002, "https://sites.example/1214/tapp/310002?menu", "show")
        // The last script is still the 310004 push, so the 310002 push reached no callback once
        // the page asked for type 2 only.
        assertEquals(expected("onChange", 310004, "contact", "call"), page.lastEvaluatedJavascript)
    }

    @Test
    fun sitePagePullToRefreshTurnsItsSwipeOffAndOn() {
        if (SlitteApp.isChaynsApp) return
        val activity = StartHost.launch()
        val calls = shadowOf(StartHost.currentWebView(activity)!!).getJavascriptInterface("chaynsLocationCalls") as CallsInterface
        // The swipe layout belongs to the site fragment; the !! chain fails the test if that
        // fragment or its layout is missing.
        val swipe = activity.navigationManager!!.chaynsLocationFragment!!.swipeRefreshLayout!!
        calls.chaynsCall("""{"action":"pullToRefresh","value":{"enabled":false}}""")
        idle()
        assertFalse(swipe.isEnabled)
        calls.chaynsCall("""{"action":"pullToRefresh","value":{"enabled":true}}""")
        idle()
        assertTrue(swipe.isEnabled)
    }
}
