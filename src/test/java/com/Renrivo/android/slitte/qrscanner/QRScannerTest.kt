/*
 * Drives the app's code scanner through its real screens. The Camera is replaced by the
 * ImageFileCamera shadow, so a test shows a PNG made with zxing's encoder and delivers preview
 * frames until the page callback, the site view, the codes page or the tracking list shows the
 * result. setUp starts the server, resets the camera, grants the camera and overlay permissions,
 * binds the bubble service to a built instance and adds a gravity sensor that tilt() feeds. Time
 * moves two ways: idle() advances the main looper's clock with short real sleeps for the scanner's
 * and code lookup's own threads, while waitReal() only sleeps and runs due tasks.
 */
package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowChoreographer
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.After
import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.utils.events.EventBus
import java.io.File
import java.time.Duration

/**
 * Registering ImageFileCamera makes every android.hardware.Camera the app opens use it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageFileCamera::class])
class QRScannerTest {
    /**
     * Each image() PNG is a new file in this folder, which the rule deletes after the test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set by start() or launch(); logout() checks whether it was set before leaving the buses.
     */
    private lateinit var activity: SlitteActivity

    @Before
    fun setUp() {
        // The server is up before the app makes any request.
        standin.server.StandInServer.start()
        // Resets the camera state the previous test left.
        ImageFileCamera.install()
        // Granted up front; the refused-camera test denies it again before starting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Overlays are allowed by default so the bubble can be drawn; one test turns this off.
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        // the system binds the bubble service
        bubbleService = Robolectric.buildService(QrBubbleService::class.java).create().get()
        // The service's binder is registered for its component, so the app's bindService connects
        // to this very instance, whose window manager bubble() searches.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, QrBubbleService::class.java), bubbleService.onBind(null))
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // tilt() sends events from this sensor to the app's listeners.
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sensors).addSensor(gravity)
    }

    private lateinit var gravity: Sensor
    private lateinit var bubbleService: QrBubbleService

    /**
     * Sends one gravity reading (0, y, 9.81 - y) and lets 600 ms of app time pass: y = 9 gives (0,
     * 9, 0.81), the phone held upright, and y = 1 gives (0, 1, 8.81), nearly flat.
     */
    private fun tilt(y: Float) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, y, 9.81f - y)).setTimestamp(System.nanoTime()).build())
        idle(600)
    }

    /** The bubble window the service put over other apps (none: null). */
    private fun bubble(): View? = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
        bubbleService.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).views
        .firstOrNull { (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @After
    fun logout() {
        // Unpauses the choreographer the permanent-mode test pauses, so the next test draws frames
        // again.
        ShadowChoreographer.setPaused(false)
        // Logs out whoever a test logged in.
        LoginHost.reset()
        // the activity leaves the app's buses (as its onDestroy would): later tests' events must not reach it
        if (::activity.isInitialized) for (bus in listOf(EventBus.getInstance(), EventBus.getNotificationInstance()))
            // runCatching keeps a failing unregister from failing the teardown.
            runCatching { bus.unregister(activity) }
    }

    /** The main screen alone (no content providers, so the app never hears it is in the foreground). */
    private fun start() {
        // setup() runs create, start, resume and visible; the idle lets the screen's first posted
        // work run.
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        idle(1000)
    }

    /**
     * A new process started from the launcher as Android does it: the process-lifecycle counts start at zero (they
     * outlive a test's application in this JVM) and the app's content providers, among them the process-lifecycle
     * one that tells the app it is in the foreground, are made before the activity starts.
     */
    private fun launch() {
        // StartHost keeps the controller that later tests use to pause, stop and resume this same
        // activity.
        activity = StartHost.launch()
        idle(1000)
    }

    /** Runs the services the app started (data requests, the pseudo-QR update) as Android would. */
    private fun runServices() = StartHost.runStartedServices(RuntimeEnvironment.getApplication(),
            SlitteDataService::class.java, QRCodeUpdateService::class.java)

    /**
     * Polls done every 100 ms of app time and fails with the message what once seconds of real
     * time have passed; each step sleeps only 20 ms, so far more app time than real time passes.
     */
    private fun until(seconds: Int = 30, what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle(100)
        }
    }


    /**
     * Advances the main looper in 100 ms steps, each followed by 20 ms of real sleep for the
     * worker threads; idle(600) is six steps, and anything below 100 ms does nothing.
     */
    private fun idle(ms: Long) {
        for (i in 0 until ms / 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A PNG with the given codes side by side (zxing's encoder), or blank without codes. */
    private fun image(vararg codes: Pair<BarcodeFormat, String>): File {
        // A 600x300 white canvas, room for two codes side by side.
        val bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        codes.forEachIndexed { i, (format, text) ->
            val w = if (format == BarcodeFormat.QR_CODE) 200 else 260
            val h = if (format == BarcodeFormat.QR_CODE) 200 else 120
            // level M as printed codes use: at zxing's default L its detector misreads some (e.g. .../SITE378)
            val matrix = MultiFormatWriter().encode(text, format, w, h, mapOf(com.google.zxing.EncodeHintType.ERROR_CORRECTION to "M"))
            for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                // Code i is drawn from x = 20 + i*300, y = 50: a first QR at 20..220, a second
                // barcode at 320..580, both inside the 600 px width.
                if (matrix.get(x, y)) bitmap.setPixel(20 + i * 300 + x, 50 + y, Color.BLACK)
        }
        val file = folder.newFile()
        // The quality 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Depth-first search for every WebView under v.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList()

    /**
     * The first WebView with a JavaScript interface of that name that is a CallsInterface; first()
     * fails the test if none has one.
     */
    private fun page(name: String): Pair<WebView, CallsInterface> = webViews(activity.window.decorView)
        .mapNotNull { w -> (shadowOf(w).getJavascriptInterface(name) as? CallsInterface)?.let { w to it } }.first()

    /** Opens the site 378 in the site view, as a site code would; its page is the one that scans. */
    private fun openSite(): Pair<WebView, CallsInterface> {
        // The site view is opened from an extras bundle, as a site code would open it; the idle
        // lets its page load and register its interface.
        activity.createChaynsSiteView(Bundle().apply {
            putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/12345-67890")
            putString("INTENT_SITEID", "12345-67890")
        })
        idle(2000)
        return page("chaynsLocationCalls")
    }

    /** The camera sees [file]; frames go on until [done] holds (or [seconds] of real time pass: the scanner and the code lookup work on their own threads). */
    private fun scanUntil(file: File, seconds: Int = 30, done: () -> Boolean): Boolean {
        // Surfaces are created before the first frame so the preview can run; the loop then
        // delivers a frame, lets 200 ms of app time pass and checks done, until seconds of real
        // time run out.
        ImageFileCamera.surfaceReady(activity.window.decorView)
        ImageFileCamera.show(file)
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ImageFileCamera.deliverFrame()
            idle(200)
            if (done()) return true
        }
        return false
    }

    /** The camera sees [file] until the page's [callback] is answered; the answer, or null. */
    private fun scan(file: File, web: WebView, callback: String, seconds: Int = 30): String? {
        var answer: String? = null
        scanUntil(file, seconds) {
            // Only the last JavaScript the web view evaluated counts, and only if it calls the
            // callback, e.g. onQr(...) for callback onQr.
            answer = shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith("$callback(") }
            answer != null
        }
        return answer
    }

    /** The tracking entries the code server received (its JVM-wide list), as JSON texts. */
    @Suppress("UNCHECKED_CAST")
    private fun tracked(): List<String> = (System.getProperties()["standin.codes.tracking"] as? List<String>) ?: emptyList()

    /**
     * Waits [ms] of real time for the app's worker threads (scanner, code lookup), running what they hand to the main
     * looper without letting app time pass: the panel's endless handle animation draws no frames meanwhile.
     */
    private fun waitReal(ms: Long) = repeat((ms / 50).toInt()) {
        // waitReal(1500) is 30 rounds of 50 ms; a remainder under 50 ms is dropped.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permanentModeReadsOnlyOwnCodesBehindTheClosedPanelAndRunsThemAfterTheConfirmBar() {
        // the closed panel's handle swings without end; Robolectric's default display moves the clock on at each
        // frame it asks for (an endless loop then): this display draws a frame only when the test lets time pass
        ShadowChoreographer.setPaused(true)
        launch()
        openSite()
        val panel = activity.slidingQRScannerLayout!!
        // the user opens the panel, switches to permanent scanning and closes the panel again
        panel.handleClick()
        idle(1000)
        assertEquals(PanelState.EXPANDED, panel.panelState)
        // The expanded panel's surfaces are created here, which starts the preview that permanent
        // mode then keeps running.
        ImageFileCamera.surfaceReady(activity.window.decorView)
        // Child 1 of sbControls is the permanent-scan button; the order is normal, permanent,
        // flash, zoom.
        activity.findViewById<ViewGroup>(com.Renrivo.android.slitte.R.id.sbControls).getChildAt(1).performClick()
        idle(200)
        panel.handleClick()
        idle(400)
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        // In permanent mode the camera keeps running behind the collapsed panel.
        assertTrue(ImageFileCamera.isRunning())
        // a foreign code is not taken up behind the closed panel (from here on the handle swings without end, so
        // app time passes only where the confirm bar needs it)
        val before = tracked().size
        ImageFileCamera.show(image(BarcodeFormat.QR_CODE to "https://example.org/menu"))
        // One frame, then real time only: app time stays still while the scanner and lookup
        // threads work.
        ImageFileCamera.deliverFrame()
        waitReal(1500)
        // The site stays as it was, since the foreign code did not navigate.
        assertEquals("https://sites.example/12345-67890", activity.externalUrl)
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        // an own code shows its confirm bar, then opens its tapp
        ImageFileCamera.show(image(BarcodeFormat.QR_CODE to "https://codes.example/TAPP250359"))
        // Looked up anew on each call, since the bar's view only exists while it is shown.
        val bar = { activity.findViewById<View?>(com.Renrivo.android.slitte.R.id.view_scanner_cancel_progress) }
        // Up to ten frames, each followed by 500 ms of real time, until the confirm bar appears.
        for (i in 0 until 10) { if (bar() != null) break; ImageFileCamera.deliverFrame(); waitReal(500) }
        assertTrue("confirm bar", bar() != null)
        // While the bar shows, the site has not changed yet: the bar comes before the tapp opens.
        assertEquals("https://sites.example/12345-67890", activity.externalUrl)
        // Now app time passes, in 100 ms steps for up to 3 s, so the confirm bar can run out and
        // open the tapp.
        for (i in 0 until 30) { if (activity.externalUrl!!.contains("/tapp/")) break; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // The number after TAPP in the scanned code becomes the tapp's index in the site address.
        assertEquals("https://sites.example/12345-67890/tapp/index/250359", activity.externalUrl)
        // Tracking reaches the server from another thread; up to 40 rounds of waitReal(50) give it
        // about 2 s.
        for (i in 0 until 40) { if (tracked().size > before) break; waitReal(50) }
        assertTrue(tracked().size > before)
    }

    @Test
    fun siteCodeScannedFromThePanelIsLookedUpOpensTheSiteViewAndIsTracked() {
        launch()
        // The handle is clicked like a user tap; the panel must be fully expanded after 1 s of app
        // time.
        val handle = activity.findViewById<View>(com.Renrivo.android.slitte.R.id.llHandle)
        val before = tracked().size
        handle.performClick()
        idle(1000)
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        // Both must hold: the site view shows, and the server received a new tracking entry.
        assertTrue("site view", scanUntil(image(BarcodeFormat.QR_CODE to "https://codes.example/SITE378")) {
            activity.isChaynsSiteViewVisible && tracked().size > before })
        assertEquals("https://sites.example/12345-67890", activity.externalUrl)
        // The last entry doubles as the failure message and must name the scanned code.
        assertTrue(tracked().last(), tracked().last().contains("\"code\":\"SITE378\""))
    }

    @Test
    fun personVoucherAndUnknownCodesScannedFromThePanelGoToTheHiddenCodesPage() {
        launch()
        // The hidden codes page is a static web view of SlitteActivity; its last evaluated
        // JavaScript shows what it was forwarded.
        val codes = SlitteActivity.chaynsCodesWebView!!
        val before = tracked().size
        // a person code (looked up), a voucher (not looked up) and a code the server doesn't know (404); each result
        // hides the panel, which the next scan call shows (registers) and opens again
        for (text in listOf("https://codes.example/PERSON42", "https://example.org/gutschein?c=ABC", "https://codes.example/NOSUCHCODE")) {
            activity.registerSlidingQRScanner(null)
            idle(600)
            activity.openSlidingQRScanner()
            idle(1000)
            val forwarded = { shadowOf(codes).lastEvaluatedJavascript?.takeIf { it.contains("chaynsCodes.forwardCode") && it.contains(com.google.gson.Gson().toJson(text)) } }
            assertTrue("codes page: $text", scanUntil(image(BarcodeFormat.QR_CODE to text)) { forwarded() != null })
            // Lets the result hide the panel before the next round registers it.
            idle(1500)
        }
        // None of these codes opened the site view.
        assertFalse(activity.isChaynsSiteViewVisible)
        // Nor was any of them tracked: the count is unchanged.
        assertEquals(before, tracked().size)
    }

    @Test
    fun pageScanReadsOnlyTheFormatsAskedForAndTheScannerOpensAgainAfterAResult() {
        // the chayns app: a site's page in its site view; a site's own app (.ci/run's site build): its own page from the start
        val (web, calls) = if (SlitteApp.isChaynsApp) { start(); openSite() } else { launch(); page("chaynsLocationCalls") }
        // a QR code and a CODE_128 barcode in one picture
        val both = image(BarcodeFormat.QR_CODE to "https://example.org/menu", BarcodeFormat.CODE_128 to "4006381333931")
        // The answer arrives as JavaScript calling onQr, which scan() waits for.
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        val qr = scan(both, web, "onQr")
        // With both codes in view, the QR's text comes back; the whole answer is the assertion
        // message.
        assertTrue(qr, qr!!.contains("\"qrCode\":\"https://example.org/menu\""))
        // the result closed the panel; the next call opens it again, now for CODE_128 only
        idle(1500)
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":1,"customBarcode":[1]},"callback":"onBar"}""")
        idle(600)
        // The second call reopened the panel that the first result closed.
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        val bar = scan(both, web, "onBar")
        // Same picture, and now the barcode's digits come back.
        assertTrue(bar, bar!!.contains("\"qrCode\":\"4006381333931\""))
    }

    @Test
    fun tiltingThePhoneOpensTheScannerAndLayingItDownClosesIt() {
        launch()
        // launch() is used because the app must know it is in the foreground here; start() would
        // leave that unknown.
        assertTrue(SlitteApp.isActivityInForeground)
        // Flat, upright, flat again: each tilt lets 600 ms pass before the panel state is read.
        tilt(1f)
        assertEquals(PanelState.COLLAPSED, activity.slidingQRScannerLayout!!.panelState)
        tilt(9f)
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        tilt(1f)
        assertEquals(PanelState.COLLAPSED, activity.slidingQRScannerLayout!!.panelState)
    }

    @Test
    fun pseudoQrCodeIsFetchedAfterLoginAndRemovedOnLogout() {
        launch()
        // The path where the pseudo QR image is stored; !! fails the test if FileManager gives
        // none.
        val file = File(FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")!!)
        assertTrue(LoginHost.login(LoginHost.ANNA))
        // The login starts services that only run when runServices runs them.
        runServices()
        // Waits for a non-empty file, since the image is fetched on another thread.
        until(what = "pseudo QR image") { file.exists() && file.length() > 0 }
        // the image holds the QR code of the user's name
        val png = android.graphics.BitmapFactory.decodeFile(file.path)
        assertEquals(120, png.width)
        // All 120x120 ARGB pixels, read in rows of 120.
        val pixels = IntArray(120 * 120).also { png.getPixels(it, 0, 120, 0, 0, 120, 120) }
        val source = com.google.zxing.RGBLuminanceSource(120, 120, pixels)
        // decode throws when it finds no QR code, which fails the test; the decoded text must be
        // the user's name.
        val text = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source))).text
        assertEquals(LoginHost.ANNA.name, text)
        LoginManager.instance!!.logout(false)
        idle(500)
        // After logout the update service runs again and has to remove the file.
        runServices()
        assertFalse(file.exists())
    }

    @Test
    fun imageWithoutCodeGivesNoResultAndKeepsScanning() {
        start()
        val (web, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        // Six seconds of real time with a blank picture: the callback is never called.
        assertNull(scan(image(), web, "onQr", seconds = 6))
        // The scanner stays open and the camera keeps running after frames without a code.
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        assertTrue(ImageFileCamera.isRunning())
    }

    @Test
    fun refusedCameraShowsThePermissionScreenWhoseButtonOpensTheAppSettings() {
        val app = RuntimeEnvironment.getApplication()
        // Denied before the start, so the scan call has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        start()
        val (_, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        // Android asks the user, who refuses
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Android's refusal is played by calling the result method directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        idle(600)
        assertEquals(View.VISIBLE, activity.findViewById<View>(com.Renrivo.android.slitte.R.id.llNoPermission).visibility)
        assertEquals(app.getString(com.Renrivo.android.slitte.R.string.no_camera_permissions),
            activity.findViewById<android.widget.TextView>(com.Renrivo.android.slitte.R.id.tvNoPermissions).text.toString())
        assertFalse(ImageFileCamera.isRunning())
        // Drains the activities started so far, so the next one taken is the settings screen.
        while (shadowOf(activity).nextStartedActivity != null) { /* what the start opened */ }
        activity.findViewById<View>(com.Renrivo.android.slitte.R.id.btGoSettings).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is for this app's package.
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
    }

    @Test
    fun flashAndZoomButtonsDriveTheCamera() {
        start()
        val (_, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        // The camera's parameters are read from the previewing camera, so the surfaces are created
        // here to start the preview.
        ImageFileCamera.surfaceReady(activity.window.decorView)
        idle(600)
        // the buttons: normal, permanent, flash, zoom
        val buttons = activity.findViewById<ViewGroup>(com.Renrivo.android.slitte.R.id.sbControls)
        buttons.getChildAt(2).performClick()
        idle(200)
        // parameters() reads the previewing camera's settings; a null here means no preview runs.
        assertEquals("torch", ImageFileCamera.parameters()!!.flashMode)
        buttons.getChildAt(3).performClick()
        idle(800)
        assertEquals("off", ImageFileCamera.parameters()!!.flashMode)
        // The zoom button turned the torch off and zoomed to 5, half the max-zoom of 10 that
        // ImageFileCamera reports.
        assertEquals(5, ImageFileCamera.parameters()!!.zoom)
        buttons.getChildAt(0).performClick()
        idle(800)
        // The normal button resets the zoom to 0.
        assertEquals(0, ImageFileCamera.parameters()!!.zoom)
    }

    @Test
    fun pageScanResultCarriesTheDeviceLocation() {
        val app = RuntimeEnvironment.getApplication()
        // Fine location is granted, and a GPS fix stamped with the current time is the last known
        // one, so it is fresh when the scan asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager)
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, android.location.Location("gps").apply {
            latitude = 51.9621; longitude = 7.6251; time = System.currentTimeMillis() })
        start()
        val (web, calls) = openSite()
        // geoLocation true asks for the device location with the result.
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0,"geoLocation":true},"callback":"onQr"}""")
        idle(600)
        val answer = scan(image(BarcodeFormat.QR_CODE to "https://example.org/menu"), web, "onQr")
        // Both coordinates appear in the answer's text.
        assertTrue(answer, answer!!.contains("51.9621") && answer.contains("7.6251"))
    }

    @Test
    fun draggingThePanelByItsStripOpensTheScannerAndDraggingItDownClosesIt() {
        launch()
        val panel = activity.slidingQRScannerLayout!!
        val strip = activity.findViewById<View>(com.Renrivo.android.slitte.R.id.vTouchDrag)
        /** The user's finger on the drag strip, moved by [dy] px in steps, then lifted. */
        fun drag(dy: Float) {
            // The strip's centre in screen coordinates, where the finger goes down.
            val at = IntArray(2).also { strip.getLocationOnScreen(it) }
            val x = at[0] + strip.width / 2f
            val y = at[1] + strip.height / 2f
            val t = android.os.SystemClock.uptimeMillis()
            val decor = activity.window.decorView
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
            // Ten moves, 16 ms apart, each a tenth of dy further: dy = -200 moves the finger 20 px
            // up per step.
            for (i in 1..10) decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
            // The finger is lifted at the end point 200 ms after it went down.
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y + dy, 0))
            idle(1000)
        }
        drag(-200f)
        assertEquals(PanelState.EXPANDED, panel.panelState)
        // The surfaces are created after the panel opened; only then is the camera expected to
        // run.
        ImageFileCamera.surfaceReady(activity.window.decorView)
        assertTrue(ImageFileCamera.isRunning())
        drag(200f)
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        // Dragged down, the panel collapses and the camera stops.
        assertFalse(ImageFileCamera.isRunning())
    }

    @Test
    fun rotatingWithThePanelOpenKeepsScanningForThePage() {
        launch()
        val (web, calls) = openSite()
        // This call asks for the barcode format only, like the onBar call in the format test.
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":1,"customBarcode":[1]},"callback":"onBar"}""")
        idle(600)
        ImageFileCamera.surfaceReady(activity.window.decorView)
        assertTrue(ImageFileCamera.isRunning())
        // the user turns the phone; Android only tells the activity (configChanges) and draws its surfaces anew
        RuntimeEnvironment.setQualifiers("+land")
        // The controller delivers the landscape configuration; the test keeps using the same
        // activity and web view afterwards.
        StartHost.controller.configurationChange()
        idle(600)
        // The surfaces are created again after the change, as the display would.
        ImageFileCamera.surfaceReady(activity.window.decorView)
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        // the camera sees a barcode, turned across its frames as the phone is turned now: the page gets it
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val matrix = MultiFormatWriter().encode("4006381333931", BarcodeFormat.CODE_128, 260, 120)
        // x and y are swapped, so the bars run across: the 260x120 code covers columns 90..210 and
        // rows 20..280.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix.get(x, y)) bitmap.setPixel(90 + y, 20 + x, Color.BLACK)
        val file = folder.newFile().also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val answer = scan(file, web, "onBar")
        // Compared with == true, so a null answer fails with its text in the message.
        assertTrue("page answer: $answer", answer?.contains("\"qrCode\":\"4006381333931\"") == true)
    }

    @Test
    fun leavingTheAppWithThePanelOpenAndComingBackKeepsScanningForThePage() {
        launch()
        val (web, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        ImageFileCamera.surfaceReady(activity.window.decorView)
        assertTrue(ImageFileCamera.isRunning())
        // the user switches to another app and back: the camera stops meanwhile and runs again
        StartHost.controller.pause()
        assertFalse(ImageFileCamera.isRunning())
        StartHost.controller.resume()
        // After resume, the preview needs the idle to run again.
        idle(600)
        assertTrue(ImageFileCamera.isRunning())
        val answer = scan(image(BarcodeFormat.QR_CODE to "https://example.com/ticket/7"), web, "onQr")
        assertTrue("page answer: $answer", answer?.contains("https://example.com/ticket/7") == true)
    }

    @Test
    fun openScannerDrawsTheBubbleWhichShowsInTheBackgroundAndItsTapBringsTheScannerBack() {
        val app = RuntimeEnvironment.getApplication()
        launch()
        // second is the page's CallsInterface; the scan call opens the scanner, which binds the
        // bubble service.
        openSite().second.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(1000)
        assertTrue(activity.ismQrServiceBounded())
        // The overlay window the service added; !! fails the test if there is none.
        val bubble = bubble()!!
        // the user closes the panel to its handle and goes to another app: the bubble floats there
        activity.slidingQRScannerLayout!!.handleClick()
        idle(1000)
        // The app goes to the background; settle lets what the stop triggers finish.
        StartHost.controller.pause().stop()
        StartHost.settle()
        assertFalse(SlitteApp.isActivityInForeground)
        assertEquals(View.VISIBLE, bubble.visibility)
        // a tap on it brings the app to the front with the scanner open; in front, the bubble hides
        shadowOf(app).clearNextStartedActivities()
        val t = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
            // DOWN and UP at the same time and point, (10, 10) inside the bubble, make a tap.
            bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 10f, 10f, 0))
        idle(1000)
        // The tap starts the app's launcher activity.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, shadowOf(app).nextStartedActivity.component)
        // Robolectric only records started intents, so the test brings the same activity back
        // itself.
        StartHost.controller.restart().start().resume()
        StartHost.settle()
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        // In front again, the bubble is hidden and the panel is open.
        assertEquals(View.GONE, bubble.visibility)
    }

    @Test
    fun withoutOverlayPermissionTheScannerAsksForItAndTheGrantDrawsTheBubble() {
        val app = RuntimeEnvironment.getApplication()
        // Overlays are not allowed, so the scanner must ask for the permission.
        ShadowSettings.setCanDrawOverlays(false)
        launch()
        openSite().second.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(1000)
        // The app starts the overlay settings screen for a result, for this package.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", asked.intent.action)
        assertEquals("package:" + app.packageName, asked.intent.dataString)
        // No bubble service is bound until the permission is given, yet the panel opened
        // regardless.
        assertFalse(activity.ismQrServiceBounded())
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        // the user allows it and comes back: that settings screen sets no result
        ShadowSettings.setCanDrawOverlays(true)
        // The result is RESULT_CANCELED with no data, so the app has to check the permission again
        // itself; the binding follows from that.
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null)
        idle(1000)
        assertTrue(activity.ismQrServiceBounded())
        // And the bubble window is there.
        assertTrue(bubble() != null)
    }

    @Test
    fun tiltInTheBackgroundWithTheBubbleOnScansHiddenAndOpensTheCodesSite() {
        val app = RuntimeEnvironment.getApplication()
        launch()
        // the user switches the bubble on in the settings
        activity.findViewById<View>(com.Renrivo.android.slitte.R.id.tvSettings).performClick()
        StartHost.controller.pause()
        // The preference screen is built from the intent the app started.
        val settings = Robolectric.buildActivity(com.Renrivo.android.slitte.SlittePreferenceActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle(500)
        // The fragment tag is looked up as the app spells it.
        val fragment = settings.get().fragmentManager.findFragmentByTag("PREF_FRAGMANET") as com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
        val adapter = fragment.preferenceScreen.rootAdapter
        // The switch is found by its title, the pref_bubble_scan_title string.
        val switch = (0 until adapter.count).map { adapter.getItem(it) as android.preference.Preference }
            .first { it.title?.toString() == app.getString(com.Renrivo.android.slitte.R.string.pref_bubble_scan_title) }
        // The change listener is called directly with true, as a toggle would; it must finish the
        // settings screen.
        switch.onPreferenceChangeListener.onPreferenceChange(switch, true)
        assertTrue(settings.get().isFinishing)
        // The settings screen is taken through to destroyed before the main activity resumes.
        settings.pause().stop().destroy()
        StartHost.controller.resume()
        idle(1000)
        // Back in front, the bubble service is bound.
        assertTrue(activity.ismQrServiceBounded())
        // the app goes to the background; the phone is laid down, then tilted up
        StartHost.controller.pause().stop()
        // settle lets what the stop triggers finish before the background state is read.
        StartHost.settle()
        assertFalse(SlitteApp.isActivityInForeground)
        val bubble = bubble()!!
        assertEquals(View.VISIBLE, bubble.visibility)
        // Laid flat, then held upright, each followed by 600 ms of app time.
        tilt(1f)
        tilt(9f)
        // the panel stays closed, the camera scans behind it and the bubble shows it scans
        assertEquals(PanelState.COLLAPSED, activity.slidingQRScannerLayout!!.panelState)
        ImageFileCamera.surfaceReady(activity.window.decorView)
        assertTrue(ImageFileCamera.isRunning())
        // While it scans, the bubble's background takes the default colour scheme colour.
        assertEquals(SlitteApp.defaultColorSchemeColor, (bubble.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
        // it sees a site code: the app comes to the front with that site
        shadowOf(app).clearNextStartedActivities()
        // Frames go on until the app starts an activity; the one taken is kept here.
        var started: Intent? = null
        scanUntil(image(BarcodeFormat.QR_CODE to "https://codes.example/SITE378")) { started = shadowOf(app).nextStartedActivity; started != null }
        // It is the app's launcher activity.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, started?.component)
        // Android brings the app to the front
        StartHost.controller.restart().start().resume()
        // Waits until the site view shows the scanned site.
        until(what = "site view") { activity.isChaynsSiteViewVisible }
        assertEquals("https://sites.example/12345-67890", activity.externalUrl)
    }
}
