package com.Renrivo.android.slitte.ble

import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.beacons.BeaconHost
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockCachingFactory
import org.json.JSONObject
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A page of the running app that calls the BLE device calls as a page does, and its answers. */
class DevicePage {
    private val page: WebView
    private var calls = 0

    init {
        // a new process: no lock authorization cached in memory
        ChaynsBleLockCachingFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        lockBackendDown(false)
        BeaconHost.phone()
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        page = activity.findViewById(R.id.wvChaynsCodes)
    }

    /** Calls [action] with [value] and waits for its answer. */
    fun call(action: String, value: String): JSONObject {
        val callback = "onDevice" + (++calls)
        val bridge = shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface
        assertTrue(bridge.chaynsCall("""{"action":"$action","callback":"$callback","value":$value}"""))
        // the page's other scripts come after the answer: look after each task of the main looper
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val script = shadowOf(page).lastEvaluatedJavascript
            if (script != null && script.startsWith("$callback(")) {
                return JSONObject(script.substring(callback.length + 1, script.lastIndexOf(')')))
            }
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10)
        }
        fail("no answer to $action")
        throw AssertionError()
    }

    /** Takes the lock backend down (503) or up again. */
    fun lockBackendDown(down: Boolean) {
        if (down) System.setProperty("standin.lockbackend.down", "true") else System.clearProperty("standin.lockbackend.down")
    }
}
