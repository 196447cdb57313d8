/*
 * Sets up the activity with one tab for TAPP, as WebLayerTest does, but keeps the
 * ActivityController so a test can pause, resume and hand the same activity new intents. Each test
 * sends a chaynsCalls JSON action, then plays the Android side: the screen started for a result,
 * the permission answer, sensor readings, a location, NFC intents or Bluetooth scan results. The
 * activity routes that back to the page as a call of the named callback, read from the shadow's
 * last evaluated script. The request codes the activity uses are checked as well, so the page's
 * answers and the activity's result handling stay matched.
 */
package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.speech.RecognizerIntent
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWebView

/**
 * The activity's services for pages, from the running app with a tapp selected: the page calls through its
 * JavaScript object, the screens it opens (payment, speech, capture, permissions) answer, the page gets the answer.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageServicesTest {
    /**
     * Kept so nfcCardReachesPageWhileItReadsCards can pause, deliver a new intent and resume the
     * same activity.
     */
    private lateinit var app: org.robolectric.android.controller.ActivityController<SlitteActivity>
    private lateinit var activity: SlitteActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ShadowWebView

    @Before
    fun openTapp() {
        app = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        activity = app.get()
        val tab = Tab()
        tab.tappID = TAPP
        tab.name = "Start"
        tab.text = "Start"
        tab.url = "https://sites.example/tapp/$TAPP"
        tab.setLoadOnFirstShow(true)
        TabManager.getINSTANCE().setTabs(arrayListOf(TabGroup(1, "A", arrayListOf(tab))), arrayListOf<Tapp>(), false)
        activity.onSelectTabEvent(OnSelectTapEvent(TAPP, null, OnSelectTapEvent.TapEventType.TAPPID, false))
        var found: NewURLFragment? = null
        // Up to 200 rounds of idling and a 20 ms sleep until the first NewURLFragment has a web
        // view.
        for (i in 0 until 200) {
            idle()
            found = activity.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().firstOrNull()
            if (found?.webView != null) break
            Thread.sleep(20)
        }
        webView = found!!.webView
        page = shadowOf(webView)
    }

    /**
     * Runs the main looper's pending tasks; answers to the page are posted there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(json: String) {
        val calls = page.getJavascriptInterface("chaynsCalls") as CallsInterface
        // The JSON is the assertion message, so a refused call shows which one.
        assertTrue(json, calls.chaynsCall(json))
        idle()
    }

    /** The screen the page's call opened for a result, run as Android would; its answer goes back to the app. */
    private fun runScreenFor(requestCode: Int, screen: Class<out Activity>) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(screen.name, started.intent.component?.className)
        val done = Robolectric.buildActivity(screen, started.intent).setup().get()
        assertTrue(done.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        idle()
    }

    @Test
    fun sumUpPaymentAnswersUnpaid() {
        // The checkout screen ends at once without a reader; the page gets resultCode 2 and a
        // message naming the amount and currency, 4.5 EUR.
        call("""{"action":"sumupPayment","value":{"amount":4.5,"currency":"EUR","title":"Kaffee"},"callback":"onPaid"}""")
        runScreenFor(32000, com.sumup.merchant.reader.api.CheckoutActivity::class.java)
        assertEquals("onPaid({\"resultCode\":2,\"message\":\"No card reader connected: 4.5 EUR not paid\"});", page.lastEvaluatedJavascript)
    }

    @Test
    fun googlePayAnswersNullWhenNothingPaid() {
        // The payment sheet runs for request code 31245 and ends with nothing paid, so the page
        // gets null.
        call("""{"action":"googlePayPayment","value":{"paymentDataRequest":{"apiVersion":2,"transactionInfo":{"totalPrice":"4.50","currencyCode":"EUR"}}},"callback":"onPay"}""")
        runScreenFor(31245, com.google.android.gms.wallet.PaymentSheetActivity::class.java)
        assertEquals("onPay(null);", page.lastEvaluatedJavascript)
    }

    @Test
    fun speechToTextResultReachesPage() {
        // The recognized texts in EXTRA_RESULTS reach the page as a JSON array; a cancelled
        // recognizer gives null.
        call("""{"action":"speechToText","callback":"onSpeech"}""")
        val recognizer = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.action)
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hallo welt")))
        idle()
        assertEquals("onSpeech([\"hallo welt\"]);", page.lastEvaluatedJavascript)

        call("""{"action":"speechToText","callback":"onSpeech2"}""")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("onSpeech2(null);", page.lastEvaluatedJavascript)
    }

    @Test
    fun storagePermissionAnswersPage() {
        // Request code 1001; a denial answers false. Once WRITE_EXTERNAL_STORAGE is already
        // granted, the call answers true with no request.
        call("""{"action":"requestStoragePermission","callback":"onStorage"}""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("onStorage(false);", page.lastEvaluatedJavascript)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        call("""{"action":"requestStoragePermission","callback":"onStorage2"}""")
        assertEquals("onStorage2(true);", page.lastEvaluatedJavascript)
    }

    @Test
    fun screenRecordingAsksPermissionsThenCapture() {
        // useMicrophone adds RECORD_AUDIO to the permissions asked with request code 1003; all
        // granted answers true. The capture screen then runs for request code 1002, and OK answers
        // true.
        call("""{"action":"requestScreenRecordingPermissions","value":{"useMicrophone":true},"callback":"onPermissions"}""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1003, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals("onPermissions(true);", page.lastEvaluatedJavascript)

        call("""{"action":"startScreenRecording","callback":"onCapture"}""")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, capture.requestCode)
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        idle()
        assertEquals("onCapture(true);", page.lastEvaluatedJavascript)
    }

    @Test
    fun orientationListenerReportsOnce() {
        Preferences.setPreference(activity, "PREF_ENABLE_AUTO_SCANN", false)
        val sensors = activity.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
        call("""{"action":"orientationListener","value":{"interval":200,"onGoing":false},"callback":"onOrientation"}""")
        // Builds a reading with a chosen timestamp in nanoseconds, so the interval is measured
        // without waiting.
        fun send(type: Int, values: FloatArray, nanos: Long) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(nanos).build())
        send(Sensor.TYPE_ACCELEROMETER, floatArrayOf(9.8f, 0.5f, 0f), 1_000_000_000L)
        // the interval is at least 1000 ms: a gravity reading 0.5 s in is not reported, one 1 s in is
        val before = page.lastEvaluatedJavascript
        send(Sensor.TYPE_GRAVITY, floatArrayOf(9.8f, 0.5f, 0f), 500_000_000L)
        idle()
        assertEquals(before, page.lastEvaluatedJavascript)
        // Worked through: gravity (9.8, 0.5, 0) one second in gives x 9, y 0, z 0 as whole numbers
        // and LANDSCAPE, while the screen stays PORTRAIT.
        send(Sensor.TYPE_GRAVITY, floatArrayOf(9.8f, 0.5f, 0f), 1_000_000_000L)
        idle()
        assertEquals("onOrientation({\"gyroscope\":{\"x\":9,\"y\":0,\"z\":0},\"orientation\":\"LANDSCAPE\",\"screenOrientation\":\"PORTRAIT\"});",
                page.lastEvaluatedJavascript)
        // once: a later reading is not reported
        send(Sensor.TYPE_GRAVITY, floatArrayOf(0f, 9.8f, 0f), 3_000_000_000L)
        idle()
        // The x of 9 from the reported reading is still in the last script, so the upright reading
        // sent nothing.
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("\"x\":9"))
    }

    @Test
    fun pageTakesOverRefreshBackAndAdminSwitch() {
        val loaded = page.lastLoadedUrl
        // With a refresh callback set, checkReload calls it with null instead of reloading, so the
        // loaded URL stays the same.
        call("""{"action":"setRefreshCallback","callback":"onRefresh"}""")
        webView.checkReload()
        assertEquals("onRefresh(null);", page.lastEvaluatedJavascript)
        assertEquals(loaded, page.lastLoadedUrl)

        call("""{"action":"setBackButtonCallback","callback":"onBack"}""")
        // The back callback takes the back key: the page gets null and the activity stays open.
        activity.onBackPressed()
        idle()
        assertEquals("onBack(null);", page.lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        call("""{"action":"setAdminSwitchCallback","callback":"onAdmin"}""")
        // The admin switch callback gets 0, and again the page is not reloaded.
        activity.checkReloadAdminModeTapp()
        idle()
        assertEquals("onAdmin(0);", page.lastEvaluatedJavascript)
        assertEquals(loaded, page.lastLoadedUrl)
    }

    @Test
    fun pageOpensAppScreens() {
        // activity 0 opens SlittePreferenceActivity and 1 NewPushPreferenceActivity.
        call("""{"action":"startInternalActivity","value":{"activity":0}}""")
        assertEquals(com.Renrivo.android.slitte.SlittePreferenceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        call("""{"action":"startInternalActivity","value":{"activity":1}}""")
        assertEquals(com.Renrivo.android.slitte.NewPushPreferenceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun nfcCardReachesPageWhileItReadsCards() {
        call("""{"action":"getRFID","callback":"onRfid"}""")
        // Plays a tag as Android hands it to a running activity: pause, a new TAG_DISCOVERED
        // intent with the id bytes, resume, then 300 ms of looper time.
        fun tapCard(id: ByteArray) {
            app.pause()
            app.newIntent(Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_ID, id))
            app.resume()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        }
        tapCard(byteArrayOf(0x04, 0x1A, 0x2B))
        val end = System.currentTimeMillis() + 30_000
        while (page.lastEvaluatedJavascript?.startsWith("onRfid") != true && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        // Worked through: the id bytes 04 1A 2B reach the page as "2B1A04", last byte first in
        // upper-case hex.
        assertEquals("onRfid(\"2B1A04\");", page.lastEvaluatedJavascript)

        // After stopNFC a further card leaves the last answer unchanged.
        call("""{"action":"stopNFC"}""")
        tapCard(byteArrayOf(0x05))
        Thread.sleep(300)
        idle()
        assertEquals("onRfid(\"2B1A04\");", page.lastEvaluatedJavascript)
    }

    @Test
    fun geoLocationAfterPermission() {
        // A denied location permission answers null.
        call("""{"action":"requestGeoLocation","callback":"onPosition"}""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("onPosition(null);", page.lastEvaluatedJavascript)

        // With permission, an enabled GPS provider and a simulated position, the second call
        // answers latitude, longitude and a speed of 0.0.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val position = android.location.Location(android.location.LocationManager.GPS_PROVIDER)
        position.latitude = 52.0
        position.longitude = 7.5
        position.time = 1000
        val locations = shadowOf(activity.getSystemService(android.location.LocationManager::class.java))
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(position)
        call("""{"action":"requestGeoLocation","callback":"onPosition2"}""")
        assertEquals("onPosition2({\"latitude\":52.0,\"longitude\":7.5,\"speed\":0.0});", page.lastEvaluatedJavascript)
    }

    @Test
    fun gameKeepsScreenOnUntilPageIsLeft() {
        // enabled true turns keepScreenOn on; starting any new page load turns it off again.
        call("""{"action":"enableFTLGame","value":{"enabled":true}}""")
        assertTrue(webView.keepScreenOn)
        page.webViewClient.onPageStarted(webView, "https://sites.example/elsewhere", null)
        assertFalse(webView.keepScreenOn)
    }

    @Test
    fun networkListenerGetsNetworkChanges() {
        // A network change posted on the EventBus reaches the registered listener as isConnected
        // false.
        call("""{"action":"registerNetworkListener","callback":"onNetwork"}""")
        EventBus.getInstance().post(OnNetworkChangeEvent(OnNetworkChangeEvent.NetworkState(false, null)))
        idle()
        assertEquals("onNetwork({\"isConnected\":false});", page.lastEvaluatedJavascript)
    }

    @Test
    fun bluetoothScanAndSwitchOnReachPage() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Stopped first, so no scan from an earlier test is still registered with the scanner.
        com.Renrivo.android.slitte.manager.BluetoothManager.getInstance().stopScan() // the one scanner of the process
        val adapter = activity.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        // Bluetooth off: the page's scan gets the error
        call("""{"action":"scanBluetoothDevices","callback":"onDevice"}""")
        assertEquals("onDevice(-1);", page.lastEvaluatedJavascript)

        // the page asks to switch it on, the user agrees
        call("""{"action":"enableBluetooth","callback":"onEnabled"}""")
        // Asking to switch Bluetooth on starts ACTION_REQUEST_ENABLE for result; the adapter is
        // turned on before OK arrives, and the page gets true.
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("onEnabled(true);", page.lastEvaluatedJavascript)

        call("""{"action":"scanBluetoothDevices","callback":"onDevice"}""")
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Lock 7")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Picks the app's own callback among the scanner's callbacks by class name and feeds it a
        // result for a named device at -61; the page gets name, address and rssi.
        val scan = scanner.scanCallbacks.single { it.javaClass.name.contains("BluetoothManager") }
        scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, android.bluetooth.le.ScanResult(device, null, -61, 0))
        idle()
        assertEquals("onDevice({\"name\":\"Lock 7\",\"address\":\"00:11:22:33:44:55\",\"rssi\":-61});", page.lastEvaluatedJavascript)
        // stop true removes that callback from the scanner.
        call("""{"action":"scanBluetoothDevices","value":{"stop":true}}""")
        assertFalse(scanner.scanCallbacks.contains(scan))
    }

    /**
     * The tab built in openTapp uses this id.
     */
    companion object {
        const val TAPP = 250357
    }
}
