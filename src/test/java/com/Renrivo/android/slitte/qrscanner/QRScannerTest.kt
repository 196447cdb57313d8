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
import org.junit.Assert.assertNull
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageFileCamera::class])
class QRScannerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var activity: SlitteActivity

    @Before
    fun start() {
        standin.server.StandInServer.start()
        ImageFileCamera.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        // the system binds the bubble service
        val bubble = Robolectric.buildService(QrBubbleService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, QrBubbleService::class.java), bubble.onBind(null))
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        idle(1000)
    }

    private fun idle(ms: Long) {
        for (i in 0 until ms / 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A PNG with the given codes side by side (zxing's encoder), or blank without codes. */
    private fun image(vararg codes: Pair<BarcodeFormat, String>): File {
        val bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        codes.forEachIndexed { i, (format, text) ->
            val w = if (format == BarcodeFormat.QR_CODE) 200 else 260
            val h = if (format == BarcodeFormat.QR_CODE) 200 else 120
            val matrix = MultiFormatWriter().encode(text, format, w, h)
            for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                if (matrix.get(x, y)) bitmap.setPixel(20 + i * 300 + x, 50 + y, Color.BLACK)
        }
        val file = folder.newFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList()

    private fun page(name: String): Pair<WebView, CallsInterface> = webViews(activity.window.decorView)
        .mapNotNull { w -> (shadowOf(w).getJavascriptInterface(name) as? CallsInterface)?.let { w to it } }.first()

    /** Opens the site 378 in the site view, as a site code would; its page is the one that scans. */
    private fun openSite(): Pair<WebView, CallsInterface> {
        activity.createChaynsSiteView(Bundle().apply {
            putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/12345-67890")
            putString("INTENT_SITEID", "12345-67890")
        })
        idle(2000)
        return page("chaynsLocationCalls")
    }

    /** The camera sees [file]; frames go on until the page's [callback] is answered (or 6 s pass). */
    private fun scan(file: File, web: WebView, callback: String): String? {
        ImageFileCamera.surfaceReady(activity.window.decorView)
        ImageFileCamera.show(file)
        repeat(30) {
            ImageFileCamera.deliverFrame()
            idle(200)
            shadowOf(web).lastEvaluatedJavascript?.takeIf { it.startsWith("$callback(") }?.let { return it }
        }
        return null
    }

    @Test
    fun pageScanCallReadsOnlyTheFormatsItAskedFor() {
        val (web, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":1,"customBarcode":[1]},"callback":"onBar"}""")
        idle(600)
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        // a QR code and a CODE_128 barcode in one picture: the page asked for CODE_128 only
        val bar = scan(image(BarcodeFormat.QR_CODE to "https://example.org/menu", BarcodeFormat.CODE_128 to "4006381333931"), web, "onBar")
        assertTrue(bar, bar!!.contains("\"qrCode\":\"4006381333931\""))
    }

    @Test
    fun imageWithoutCodeGivesNoResultAndKeepsScanning() {
        val (web, calls) = openSite()
        calls.chaynsCall("""{"action":"scanQRCode","value":{"codeType":0},"callback":"onQr"}""")
        idle(600)
        assertNull(scan(image(), web, "onQr"))
        assertEquals(PanelState.EXPANDED, activity.slidingQRScannerLayout!!.panelState)
        assertTrue(ImageFileCamera.isRunning())
    }
}
