/*
 * Drives the app's start, the person finder and two switches on the settings screen, and checks
 * the effects: what the phone advertises over BLE, and whether a screen-on broadcast makes the app
 * post nearby beacons. PhoneAdvertiser is installed through @Config and keeps every running
 * advertisement, so advertised() can list them all. before() and after() clear login,
 * person-finder and beacon state, because the singletons outlive one test's application.
 * openSettings() must run after main is set, and tap() only after openSettings(), since it reads
 * the settings controller.
 */
package com.Renrivo.android.slitte.beacons

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.preference.Preference
import android.view.View
import android.widget.ListView
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.BlePersonFinderManager
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.nearby.messages.NearbyBeacons
import com.renrivo.android.utilities.ble.BleManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

/**
 * The app's start switches the beacon search on (BeaconHandler, asking Nearby once); the BLE person finder advertises
 * the logged-in person until logout; the settings' Bluetooth switch stops and restarts the person finder and, with
 * beacons stored, the beacon search; the settings' beacon-location switch starts and stops the search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BeaconSwitchesTest.PhoneAdvertiser::class])
class BeaconSwitchesTest {
    /** The phone's BLE advertiser: what it sends while advertising (Robolectric's keeps only the last start). */
    @Implements(BluetoothLeAdvertiser::class)
    class PhoneAdvertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * Keyed by callback: a restart with the same callback replaces its data, a stop removes
         * it, and the LinkedHashMap keeps the start order.
         */
        val live = LinkedHashMap<AdvertiseCallback, AdvertiseData>()

        @Implementation
        override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
            // The base shadow's bookkeeping runs first, so its own record of the last start stays
            // in place.
            super.startAdvertising(settings, data, callback)
            live[callback] = data
        }

        @Implementation
        protected fun stopAdvertising(callback: AdvertiseCallback) {
            // Stopping only drops the callback's entry from live.
            live.remove(callback)
        }
    }

    /**
     * A getter, so each access reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private var main: SlitteActivity? = null
    private lateinit var settings: ActivityController<SlittePreferenceActivity>
    /**
     * 32 hex characters: the first 20 are the Eddystone namespace and the last 12 the instance.
     */
    private val beacon = "0123456789abcdef0123000000000004"

    @Before
    fun before() {
        // No user is logged in here; each test logs in itself, or stays logged out.
        LoginHost.reset()
        forgetPersonFinder()
        BeaconHost.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Bluetooth and location are in place before any test launches the app.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    /**
     * Splits the 32-character ID into namespace and instance for Nearby.
     */
    private fun placeBeacon() = NearbyBeacons.placeEddystoneUid(beacon.substring(0, 20), beacon.substring(20), 2.0)

    @After
    fun after() {
        main?.let { BleManager.stopNearbyForegroundScanning(it) }
        // The settings activity exists only in tests that opened it, hence the isInitialized check
        // on the lateinit field.
        if (::settings.isInitialized) BleManager.stopNearbyForegroundScanning(settings.get())
        BeaconHost.reset()
        LoginHost.reset()
        forgetPersonFinder()
    }

    /** The person finder of an earlier test's application (a new process has none). */
    private fun forgetPersonFinder() =
        BlePersonFinderManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    /** What the phone advertises, by the person finder's service. */
    private fun advertised(): List<String> {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Shadow.extract returns the PhoneAdvertiser installed by @Config for the adapter's
        // advertiser.
        val advertiser = Shadow.extract<PhoneAdvertiser>(adapter.bluetoothLeAdvertiser)
        // Every service-data value of every live advertisement, decoded as UTF-8 and flattened in
        // start order.
        return advertiser.live.values.flatMap { data -> data.serviceData.values.map { String(it, Charsets.UTF_8) } }
    }

    /** The screen comes on; returns the trigger of the beacons then posted, or null when none were. */
    private fun screenOnPost(): Int? {
        // Only posts made after this broadcast count.
        val before = BeaconHost.posts().size
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Up to 30 rounds of 200 ms app time and 30 ms real time, 6 seconds of looper time; after
        // that the result is null.
        repeat(30) {
            BeaconHost.after(200)
            Thread.sleep(30)
            // The trigger is read from the newest post.
            if (BeaconHost.posts().size > before) return JSONObject(BeaconHost.posts().last()).getInt("trigger")
        }
        return null
    }

    /** The settings screen, opened from the main screen's settings entry (the main screen paused behind it). */
    private fun openSettings() {
        val main = main!!
        // The tap on the settings entry starts an activity, and its intent is taken from the
        // shadow.
        main.findViewById<View>(R.id.tvSettings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Main is paused through StartHost's controller, the way a screen opened on top pauses the
        // one behind it.
        StartHost.controller.pause()
        // The settings activity is built from the very intent main started, then set up and
        // resumed.
        settings = Robolectric.buildActivity(SlittePreferenceActivity::class.java, intent).setup()
        shadowOf(settings.get().mainLooper).idle()
    }

    private fun tap(title: Int) {
        // The tag is looked up exactly as it is spelled.
        val fragment = settings.get().fragmentManager.findFragmentByTag("PREF_FRAGMANET") as SlittePreferenceFragment
        val adapter = fragment.preferenceScreen.rootAdapter
        // first throws NoSuchElementException when no preference carries the title.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as Preference).title?.toString() == app.getString(title) }
        // A click on the list item at that position goes the same way as a user's tap.
        settings.get().findViewById<ListView>(android.R.id.list).performItemClick(null, position, 0)
        // The looper is idled so whatever the click posted has run before the test checks
        // anything.
        shadowOf(settings.get().mainLooper).idle()
    }

    @Test
    fun appStartAsksNearbyOnceAndSearchesBeacons() {
        // The login and the beacon are both in place before the launch, so the start's search can
        // find the beacon.
        BeaconHost.logIn(BeaconHost.USER)
        placeBeacon()
        main = StartHost.launch()
        assertTrue("Nearby asked at the start", IWeechBookingManager.getInstance(app).wasNearbyPermissionGrantedOnce())
        // the consent answers after the first resume: the beacons found go out at the next trigger
        assertEquals("display on", 1, screenOnPost())
        // The beacon posted is the placed one, under its full 32-character ID.
        assertEquals(beacon, JSONObject(BeaconHost.posts()[0]).getJSONArray("beacons").getJSONObject(0).getString("beaconId"))
    }

    @Test
    fun personFinderAdvertisesTheLoggedInPersonUntilLogout() {
        main = StartHost.launch()
        // Nothing is advertised while no one is logged in.
        assertEquals(emptyList<String>(), advertised())
        assertTrue(LoginHost.login(LoginHost.ANNA))
        // After the login the person's ID is the only advertised service data.
        assertEquals(listOf(LoginHost.ANNA.personId), advertised())
        LoginManager.instance!!.logout(false)
        // settle() lets the logout's pending work finish before the advertiser is checked.
        StartHost.settle()
        assertEquals(emptyList<String>(), advertised())
    }

    @Test
    fun bluetoothSwitchStopsAndRestartsThePersonFinderAndTheStoredBeaconsSearch() {
        main = StartHost.launch()
        assertTrue(LoginHost.login(LoginHost.ANNA))
        openSettings()
        // The first tap turns the Bluetooth preference off, and the person finder stops
        // advertising.
        tap(R.string.STR_SETTINGS_indoor)
        assertFalse(Preferences.getPreference(app, "PREF_ENABLE_BLUETOOTH", true))
        assertEquals(emptyList<String>(), advertised())
        // The beacon is placed while Bluetooth is off, so nothing finds it yet.
        placeBeacon()

        // the site's beacons are stored on the phone
        assertFalse(DBBeaconManager.getInstance().hasBeacons())
        // The row is written straight into the app's database, and use closes the database
        // afterwards.
        app.openOrCreateDatabase("renrivo.db", Context.MODE_PRIVATE, null).use {
            it.execSQL("INSERT INTO beacons (beacon_id, location_id, name) VALUES (?, ?, ?)", arrayOf(beacon, 378, "Eingang"))
        }
        // The second tap turns Bluetooth back on: the person finder advertises again, and with a
        // beacon stored the search restarts, so the screen-on post goes out.
        tap(R.string.STR_SETTINGS_indoor)
        assertEquals(listOf(LoginHost.ANNA.personId), advertised())
        assertEquals("display on", 1, screenOnPost())
    }

    @Test
    fun beaconLocationSwitchStartsAndStopsTheSearch() {
        BeaconHost.logIn(BeaconHost.USER)
        // The Nearby consent is recorded as given, so only the preference decides whether the
        // search runs.
        IWeechBookingManager.getInstance(app).saveNearbyPermissionGrantedOnceSecure(true)
        // The beacon-location preference is off before the launch, so the start doesn't begin a
        // search.
        Preferences.setPreference(app, "PREF_ENABLE_BEACON_LOCATIONS", false)
        main = StartHost.launch()
        openSettings()
        placeBeacon()
        // With the switch off, the screen coming on posts nothing.
        assertNull(screenOnPost())
        // One tap turns the search on, and the next screen-on posts with trigger 1.
        tap(R.string.pref_beacon_location_actions_title)
        assertEquals("display on", 1, screenOnPost())
        // A second tap turns it off again; the preference reads false and no post follows.
        tap(R.string.pref_beacon_location_actions_title)
        assertFalse(Preferences.getPreference(app, "PREF_ENABLE_BEACON_LOCATIONS", true))
        assertNull(screenOnPost())
    }
}
