/*
 * Drives SlitteActivity with Eddystone-UID beacons placed in Nearby and checks what the
 * beacon-action server received and which activities the app then started. start() prepares the
 * phone, records the Nearby consent, places the beacons and brings the activity up to its first
 * resume. openedSoFar() collects started intents into opened, because each one can be read from
 * the shadow only once. The second test sends a screen-on broadcast and checks that the post count
 * stays at one.
 */
package com.Renrivo.android.slitte.beacons

import android.content.Intent
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.google.android.gms.nearby.messages.NearbyBeacons
import com.renrivo.android.utilities.ble.BleManager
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

/**
 * While the app is used, the beacons near the phone are posted to the beacon-action server on the first resume and
 * when the screen comes on, and the actions it answers run (open a site, open a URL); an answer the server allows to
 * be cached serves the next scan without a request.
 */
@RunWith(RobolectricTestRunner::class)
class BeaconLocationActionsTest {
    private var activity: SlitteActivity? = null
    /**
     * Every intent the activity started so far, in start order.
     */
    private val opened = ArrayList<Intent>()

    @After
    fun tearDown() {
        // Foreground scanning is stopped on the test's activity before the shared beacon state is
        // reset.
        activity?.let { BleManager.stopNearbyForegroundScanning(it) }
        BeaconHost.reset()
    }

    private fun start(vararg instances: String) {
        BeaconHost.phone()
        val app = RuntimeEnvironment.getApplication()
        // the user allowed Nearby once (settings' beacon switch)
        IWeechBookingManager.getInstance(app).saveNearbyPermissionGrantedOnceSecure(true)
        for (instance in instances) {
            // All beacons share one namespace; the beacon ID the app posts is the namespace
            // followed by the instance.
            NearbyBeacons.placeEddystoneUid("0123456789abcdef0123", instance, 2.0)
        }
        // setup() runs create, start and resume, so this brings the first resume that triggers the
        // post.
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
    }

    private fun openedSoFar(): List<Intent> {
        // The loop ends through the return inside the elvis once no more started activities are
        // queued.
        while (true) opened.add(shadowOf(activity).nextStartedActivity ?: return opened)
    }

    @Test
    fun firstResumePostsNearbyBeaconsAndRunsTheirActions() {
        start("000000000002", "000000000004")

        // after(200) inside the condition moves app time on by 200 ms in every round, so the
        // delayed scan work can fall due.
        BeaconHost.until(what = "beacons posted") { BeaconHost.after(200); BeaconHost.posts().isNotEmpty() }
        val request = JSONObject(BeaconHost.posts()[0])
        assertEquals("cold start", 0, request.getInt("trigger"))
        // The IDs are compared as a set, since the order of beacons in the request is not checked.
        val ids = (0 until request.getJSONArray("beacons").length()).map { request.getJSONArray("beacons").getJSONObject(it).getString("beaconId") }
        // For example, namespace 0123456789abcdef0123 and instance 000000000002 give
        // 0123456789abcdef0123000000000002.
        assertEquals(setOf("0123456789abcdef0123000000000002", "0123456789abcdef0123000000000004"), ids.toSet())

        BeaconHost.until(what = "site and URL opened") {
            // openedSoFar() runs first and drains the shadow, so the second check on opened sees
            // every intent collected so far.
            openedSoFar().any { it.action == Intent.ACTION_VIEW } && opened.any { it.action == SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL }
        }
        assertEquals("https://sites.example/12345-67890", opened.first { it.action == Intent.ACTION_VIEW }.dataString)
        assertEquals("chayns://selectlocation?siteId=12345-67890&tappId=250359",
            opened.first { it.action == SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL }.dataString)
    }

    @Test
    fun screenOnAnswersCachedBeaconsWithoutAskingTheServer() {
        start("000000000004")
        BeaconHost.until(what = "URL opened") { BeaconHost.after(200); openedSoFar().any { it.action == Intent.ACTION_VIEW } }
        // One request after the first resume is the baseline for the cache check.
        assertEquals(1, BeaconHost.posts().size)

        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // It waits for the second ACTION_VIEW intent in total, the one after the screen came on.
        BeaconHost.until(what = "URL opened again") { BeaconHost.after(200); openedSoFar().count { it.action == Intent.ACTION_VIEW } == 2 }
        // The count is still one, so the second answer was served without a new request.
        assertEquals("answered from the cache", 1, BeaconHost.posts().size)
        assertTrue(opened.last { it.action == Intent.ACTION_VIEW }.dataString!!.startsWith("https://sites.example/"))
    }
}
