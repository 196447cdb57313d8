/*
 * Runs a background beacon search end to end: a chaynsCall sent through the page's JavaScript
 * interface starts DetectBeaconService. The test then builds that service from the intent the app
 * started, checks its foreground notification, places and removes a beacon in Nearby and checks
 * the found and lost posts. After the cancel call the service is destroyed by hand, and the test
 * checks that a returning beacon adds no further post.
 */
package com.Renrivo.android.slitte.beacons

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.service.DetectBeaconService
import com.google.android.gms.nearby.messages.NearbyBeacons
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * A page asks for a background beacon search: the search is saved, the beacon service runs in the foreground with the
 * page's notification, finds and loses the beacon through Nearby and posts both to the beacon-action server, whose
 * action (a local push) the app shows; the service survives a sticky restart, and the page's cancel stops it and its
 * Nearby subscription.
 */
@RunWith(RobolectricTestRunner::class)
class BeaconSearchTest {
    /**
     * Kept so tearDown can destroy the service; it is set to null once the test has destroyed it
     * itself.
     */
    private var controller: ServiceController<DetectBeaconService>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        BeaconHost.reset()
    }

    @Test
    fun pageSearchRunsForegroundServiceThatPostsFoundAndLostBeacons() {
        BeaconHost.phone()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val page = activity.findViewById<WebView>(R.id.wvChaynsCodes)
        // The object registered on the WebView under the name chaynsCalls; calls go straight to
        // it, as they would from the page's JavaScript.
        val calls = shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface
        // This drains the services the activity start began, so the next started service read
        // below is the one the search started.
        while (shadowOf(app).nextStartedService != null) { /* what the start began */ }

        assertTrue(calls.chaynsCall("""{"action":"detectBeacons","callback":"onSearch","value":{"beaconIds":["0123456789abcdef0123000000000001"],
            "timeout":600,"notificationTitle":"Beacon-Suche","notificationText":"Sucht das Eingangs-Beacon"}}"""))
        // The app answers by evaluating the request's callback name with true on the page.
        assertEquals("onSearch(true);", shadowOf(page).lastEvaluatedJavascript)
        BeaconHost.after(100) // Nearby's consent (the first subscription) answers
        val start = shadowOf(app).nextStartedService
        // The started intent must name DetectBeaconService.
        assertEquals(DetectBeaconService::class.java.name, start?.component?.className)

        // The service is built from the very intent the app started, then created and given one
        // start command with flags 0 and start ID 1.
        controller = Robolectric.buildService(DetectBeaconService::class.java, start).create().startCommand(0, 1)
        val service = controller!!.get()
        val notification = shadowOf(service).lastForegroundNotification
        // The service must be in the foreground under its own notification ID, with the page's
        // title.
        assertEquals(DetectBeaconService.notificationId, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Beacon-Suche", shadowOf(notification).contentTitle)

        // The beacon appears only once the service runs, so the first post comes from the
        // service's subscription.
        val beacon = NearbyBeacons.placeEddystoneUid("0123456789abcdef0123", "000000000001", 1.2)
        BeaconHost.until(what = "found beacon posted") { BeaconHost.after(200); BeaconHost.posts().isNotEmpty() }
        val found = JSONObject(BeaconHost.posts()[0])
        // The service's post carries trigger 3, and the beacon's event type 0 marks it as found.
        assertEquals(3, found.getInt("trigger"))
        assertEquals("0123456789abcdef0123000000000001", found.getJSONArray("beacons").getJSONObject(0).getString("beaconId"))
        assertEquals(0, found.getJSONArray("beacons").getJSONObject(0).getInt("eventType"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        BeaconHost.until(what = "local push of the beacon's action") {
            // The beacon-action server's answer must reach the notification manager as a local
            // push with this text.
            notifications.allNotifications.any { shadowOf(it).contentText == "Willkommen im Haus" }
        }

        NearbyBeacons.remove(beacon)
        // Larger 500 ms steps let app time reach the point where the loss is reported.
        BeaconHost.until(what = "lost beacon posted") { BeaconHost.after(500); BeaconHost.posts().size >= 2 }
        // The second post reports the same beacon with event type 2, the loss.
        assertEquals(2, JSONObject(BeaconHost.posts()[1]).getJSONArray("beacons").getJSONObject(0).getInt("eventType"))

        // Android restarts a sticky service with no intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))

        assertTrue(calls.chaynsCall("""{"action":"detectBeacons","value":{"cancel":true}}"""))
        // The cancel call stops the service through the app, and the shadow records the stop.
        assertEquals(DetectBeaconService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Android destroys the stopped service: its Nearby subscription ends with it, the beacon's return is not posted
        controller!!.destroy()
        // Nulled so tearDown doesn't destroy the service a second time.
        controller = null
        NearbyBeacons.placeEddystoneUid("0123456789abcdef0123", "000000000001", 1.2)
        // Ten rounds of 500 ms app time and 50 ms real time, 5 seconds of looper time, give any
        // leftover subscription a chance to post.
        repeat(10) { BeaconHost.after(500); Thread.sleep(50) }
        // Still two posts: the beacon's return went unreported.
        assertEquals(2, BeaconHost.posts().size)
    }
}
