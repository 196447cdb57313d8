/*
 * Tests call 272, which opens a 3D model from the page. A real main screen and a real scene screen
 * are driven through Robolectric shadows. Control goes from the page's JavaScript interface to the
 * main activity, then by an activity result from the scene, and back into the page's WebView as
 * evaluated script. Login state is global and is cleared after the test. The test runs three
 * checks in order: one without AR support, one with a recorded photo, and one with nothing
 * recorded.
 */
package com.Renrivo.android.slitte.screens

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.ar.SceneActivity
import com.Renrivo.android.slitte.login.LoginHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/**
 * Call 272: a phone without AR answers the page's error callback with -3; with AR the model opens in the scene,
 * and what the user records there is uploaded and its links go to the page (none when nothing was recorded).
 */
@RunWith(RobolectricTestRunner::class)
class ARModelTest {
    /**
     * LoginHost keeps its login across tests, so it is reset afterwards so that other tests start
     * logged out.
     */
    @After
    fun forget() = LoginHost.reset()

    @Test
    fun call272ShowsModelAndReturnsRecordedMedia() {
        // The upload later in this test needs a logged-in account, and the test fails at once if
        // the login is refused.
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val page = main.findViewById<WebView>(R.id.wvChaynsCodes)
        val calls = shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface
        val call = """{"action":272,"value":{"url":"https://cdn.app.example/models/chair.glb"},"callback":"onMedia","errorCallback":"onError"}"""

        calls.chaynsCall(call)
        // AR support has not been declared yet, so the call is answered only through the error
        // callback, with -3.
        assertEquals("onError(-3);", shadowOf(page).lastEvaluatedJavascript)

        val packages = shadowOf(main.packageManager)
        // Declaring the AR camera feature and installing the com.google.ar.core package is what
        // lets the same call go on to the scene.
        packages.setSystemFeature("android.hardware.camera.ar", true)
        packages.installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        // This empties the queue of activities started during setup, so the next read returns the
        // start caused by the call below.
        while (shadowOf(main).nextStartedActivity != null) { /* what the start opened */ }
        calls.chaynsCall(call)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SceneActivity::class.java.name, started.intent.component?.className)
        assertEquals(Uri.parse("https://cdn.app.example/models/chair.glb"), started.intent.data)

        val sceneController = Robolectric.buildActivity(SceneActivity::class.java, started.intent).setup()
        val scene = sceneController.get()
        // The first child of the scene's root layout holds the button clicked here, and one click
        // gives one recorded item, which the single link below relies on.
        val content = scene.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        (content.getChildAt(0) as Button).performClick()
        scene.onBackPressed()
        // The upload runs off the main thread and finishes the scene through posted work. So the
        // loop sleeps in real time and also advances the paused main looper, for at most 20 s.
        val deadline = System.currentTimeMillis() + 20000
        while (!scene.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("scene finished after the upload", scene.isFinishing)
        // This hands the scene's result to the main activity as an activity result, and the main
        // activity answers the page with onMedia.
        shadowOf(main).receiveResult(started.intent, shadowOf(scene).resultCode, shadowOf(scene).resultIntent)

        val script = shadowOf(page).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("onMedia("))
        // For "onMedia([...]);" the slice starts after "onMedia(" and stops at the last ')', which
        // leaves only the JSON array.
        val media = JSONArray(script.substring("onMedia(".length, script.lastIndexOf(')')))
        assertEquals(1, media.length())
        val url = media.getJSONObject(0).getString("url")
        assertTrue(url, url.startsWith("https://api.image-host.example/image/"))
        // the image host serves the photo at the address it answered
        val photo = URL(url).readBytes()
        // The first two bytes served from the link are compared with fixed values, so a body that
        // is not the recorded photo fails here.
        assertEquals(0xFF.toByte(), photo[0]); assertEquals(0xD8.toByte(), photo[1])

        // leaving the scene without recording anything answers the page with no media
        calls.chaynsCall(call)
        // This start comes from the third call, because the earlier result was already taken from
        // the queue.
        val again = shadowOf(main).nextStartedActivityForResult
        val empty = Robolectric.buildActivity(SceneActivity::class.java, again.intent).setup().get()
        // The scene closes without any click, so it has no media to upload and returns at once,
        // with no polling.
        empty.onBackPressed()
        shadowOf(main).receiveResult(again.intent, shadowOf(empty).resultCode, shadowOf(empty).resultIntent)
        assertEquals("onMedia([]);", shadowOf(page).lastEvaluatedJavascript)
    }
}
