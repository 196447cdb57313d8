/*
 * Builds the real activity under Robolectric and talks to its web view's chaynsCalls bridge the
 * way a page script would. call sends a request JSON with a fresh callback name, then runs the
 * main looper task by task until the page evaluates that callback with an answer accepted by last.
 * The constructor first clears the process-wide singletons and the backend-down property and
 * grants the Bluetooth permissions, all before the activity is built. The companion reset is also
 * run from test teardown so no singleton crosses from one test to the next.
 */
package com.Renrivo.android.slitte.ble

import android.Manifest
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.beacons.BeaconHost
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockCachingFactory
import com.renrivo.labs.vanmoof.VanMoofModule
import com.renrivo.labs.vianslock.ViansLockModule
import org.json.JSONObject
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A page of the running app that calls the BLE device calls as a page does, and its answers. */
class DevicePage {
    private val page: WebView
    /**
     * Numbers the callback names onDevice1, onDevice2 and so on, so a late answer to an earlier
     * call never matches the current one.
     */
    private var calls = 0

    init {
        reset()
        lockBackendDown(false)
        BeaconHost.phone()
        // Granted before the activity is built, so its BLE code finds the scan and connect
        // permissions already present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        // The web view whose JavaScript interface and last evaluated script every call uses.
        page = activity.findViewById(R.id.wvChaynsCodes)
    }

    /** Calls [action] with [value] and waits for its answer. */
    fun call(action: String, value: String): JSONObject = call(action, value) { true }

    /** Calls [action] with [value] and waits for its answer that is [last] (a call answering its progress). */
    fun call(action: String, value: String, last: (JSONObject) -> Boolean): JSONObject {
        // The third call gets onDevice3; value is inserted raw into the request, so callers must
        // pass a JSON literal.
        val callback = "onDevice" + (++calls)
        val bridge = shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface
        // A false return from the bridge fails the test at once, before any waiting.
        assertTrue(bridge.chaynsCall("""{"action":"$action","callback":"$callback","value":$value}"""))
        // the page's other scripts come after the answer: look after each task of the main looper
        val looper = shadowOf(Looper.getMainLooper())
        // Waits up to 20 s of wall time; past that the test fails with no answer to the action.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Only the last evaluated script can be read, so it is checked after every single
            // looper task; an answer followed by another script before a check would be missed.
            val script = shadowOf(page).lastEvaluatedJavascript
            if (script != null && script.startsWith("$callback(")) {
                // Cuts off the callback name with its opening parenthesis and everything from the
                // last closing parenthesis, leaving the JSON argument: onDevice3({"a":1}) gives
                // {"a":1}.
                val answer = JSONObject(script.substring(callback.length + 1, script.lastIndexOf(')')))
                // Progress answers rejected by last are skipped and the loop keeps waiting.
                if (last(answer)) return answer
            }
            // Runs queued main-looper work one task at a time; with nothing queued it sleeps 10 ms
            // so background threads can post work.
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10)
        }
        fail("no answer to $action")
        // Never reached because fail throws; it only gives the function a JSONObject result type.
        throw AssertionError()
    }

    companion object {
        /**
         * A new process: no lock authorization cached in memory, no bike or lock module of an earlier start (it holds
         * that start's Bluetooth), no booking store of an earlier start (the start asks Nearby and stores the answer).
         */
        fun reset() {
            // Each line nulls the private static field holding a singleton through reflection, so
            // nothing held by an earlier start survives into the next test.
            ChaynsBleLockCachingFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            VanMoofModule::class.java.getDeclaredField("vanMoofModule").apply { isAccessible = true }.set(null, null)
            ViansLockModule::class.java.getDeclaredField("viansLockModule").apply { isAccessible = true }.set(null, null)
            IWeechBookingManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Takes the lock backend down (503) or up again. */
    fun lockBackendDown(down: Boolean) {
        // The backend-down state is a JVM system property, so it outlives this page until it is
        // cleared again.
        if (down) System.setProperty("standin.lockbackend.down", "true") else System.clearProperty("standin.lockbackend.down")
    }
}
