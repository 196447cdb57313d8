/*
 * Tests the settings screen, one behaviour per test, by opening it the way a user does. Each test
 * starts the main activity, clicks its settings entry and builds the preference activity from the
 * intent that click started. Rows are found by their title text in the preference screen's root
 * adapter and clicked through the list's item click. The result is then read from the stored
 * preferences, the next started activity, the clipboard, the event bus or the local server.
 * Several tests log in through LoginHost or start StandInServer, and real-time polling waits for
 * their background work. The @After hook resets the login after every test.
 */
package com.Renrivo.android.slitte.settings

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.Preference
import android.preference.PreferenceScreen
import android.view.View
import android.widget.ListView
import com.Renrivo.android.slitte.NewPushPreferenceActivity
import com.Renrivo.android.slitte.OpenSourceInfoActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar

/** The settings screen, opened from the main screen's settings entry, one test per job. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * These getters resolve again on every read, so once tapSettingsEntry replaces the controller,
     * settings, fragment and screen all point at the new activity.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: SlitteActivity
    private lateinit var controller: ActivityController<SlittePreferenceActivity>
    private val settings get() = controller.get()
    private val fragment get() = settings.fragmentManager.findFragmentByTag("PREF_FRAGMANET") as SlittePreferenceFragment
    private val screen: PreferenceScreen get() = fragment.preferenceScreen

    /** Starts the main screen, taps its settings entry and starts the activity it asked for. */
    private fun openSettings(beforeSettings: () -> Unit = {}, beforeCreate: (SlitteActivity) -> Unit = {}) {
        // beforeCreate receives the activity before setup runs onCreate, so a test can add the
        // system services the main screen looks for while it is created.
        val mainController = Robolectric.buildActivity(SlitteActivity::class.java)
        beforeCreate(mainController.get())
        main = mainController.setup().get()
        // Runs the work the main screen posted during start-up before the hook and the settings
        // click.
        shadowOf(main.mainLooper).idle()
        beforeSettings()
        tapSettingsEntry()
    }

    /**
     * Also used alone to reopen settings from the current main activity, for example after a tap
     * has finished the settings screen.
     */
    private fun tapSettingsEntry() {
        val entry = main.findViewById<View>(R.id.tvSettings)
        assertNotNull("settings entry", entry)
        entry.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The intent from the click must name the preference activity, because the screen below is
        // built from exactly that intent.
        assertEquals(SlittePreferenceActivity::class.java.name, intent.component!!.className)
        // setup carries the activity through create, start and resume, and idling the looper then
        // lets the fragment fill its screen.
        controller = Robolectric.buildActivity(SlittePreferenceActivity::class.java, intent).setup()
        shadowOf(settings.mainLooper).idle()
    }

    /** The preference with this title string, or null when the screen doesn't show it. */
    private fun pref(titleRes: Int): Preference? = pref(app.getString(titleRes))

    /**
     * Compares each listed row's title text and returns the first match, so of two rows with one
     * title only the upper one is ever found.
     */
    private fun pref(title: String): Preference? {
        val adapter = screen.rootAdapter
        for (i in 0 until adapter.count) {
            val p = adapter.getItem(i) as Preference
            if (p.title?.toString() == title) return p
        }
        return null
    }

    /** Taps the row as the user does: the list's item click. */
    private fun tap(p: Preference) {
        val list = settings.findViewById<ListView>(android.R.id.list)
        val adapter = screen.rootAdapter
        // The row is matched by identity, and first throws when that object is no longer listed.
        val position = (0 until adapter.count).first { adapter.getItem(it) === p }
        // The click goes through the list's item click listener, as a finger's tap does, so the
        // preference's own click and change handling run.
        list.performItemClick(null, position, 0)
        shadowOf(settings.mainLooper).idle()
    }

    /**
     * Callers pass the opposite of the expected value as the default, so a key that was never
     * written fails the assertion.
     */
    private fun stored(key: String, default: Boolean) = Preferences.getPreference(app, key, default)

    /**
     * Runs after every test, so a login made in one test is not still active in the next.
     */
    @After
    fun forgetLogin() = com.Renrivo.android.slitte.login.LoginHost.reset()

    @Test
    fun notificationsOpenPushSettings() {
        openSettings()
        tap(pref(R.string.STR_SETTINGS_notification)!!)
        assertEquals(NewPushPreferenceActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Back from there, the settings refresh themselves.
        controller.pause().stop().restart().start().resume()
        assertNotNull(pref(R.string.STR_SETTINGS_notification))
    }

    @Test
    fun saveLastSitePositionStoresWhatTheSiteViewRestores() {
        openSettings()
        val p = pref(R.string.pref_save_last_site_position_title) as android.preference.CheckBoxPreference
        // Saving is on by default, and the site view restores the position when the flag is true.
        assertTrue(p.isChecked)
        // Each tap flips both the box and the stored flag: the first tap stores false, and the
        // second brings the stored value back to true.
        tap(p)
        assertFalse(p.isChecked)
        assertFalse(stored("PREF_SAVE_LAST_SITE_POSITION_1", true))
        tap(p)
        assertTrue(stored("PREF_SAVE_LAST_SITE_POSITION_1", false))
    }

    @Test
    fun tickerImageAnimationIsSeededOnAndStored() {
        // Only the seeded key is written here. The box reads its checked state from it, and the
        // tap then writes false under the key read below.
        Preferences.setPreference(app, "PREF_TICKER_IMAGE_ANIMATION_ENABLED", true)
        openSettings()
        val p = pref(R.string.ticker_image_animation) as android.preference.CheckBoxPreference
        assertTrue(p.isChecked)
        tap(p)
        assertFalse(stored("PREF_TICKER_IMAGE_ANIMATION", true))
    }

    @Test
    fun followSystemThemeDecidesDarkModeAndRecolours() {
        // "+night" adds the night qualifier to the current ones, so following the system theme
        // gives dark mode from the start.
        RuntimeEnvironment.setQualifiers("+night")
        openSettings()
        assertTrue(com.Renrivo.android.slitte.SlitteApp.isDarkModeOn(settings))
        val content = settings.findViewById<View>(android.R.id.content)
        // The content's background colour is compared as a whole ARGB value, once with dark mode
        // on and once after the switch.
        assertEquals(0xFF1E1E1E.toInt(), (content.background as android.graphics.drawable.ColorDrawable).color)
        // Turning "follow system theme" off stores false, and dark mode goes off even though the
        // night qualifier stays.
        tap(pref(R.string.pref_system_theme_title)!!)
        assertFalse(stored("PREF_ENABLE_SYSTEMCOLORMODE", true))
        assertFalse(com.Renrivo.android.slitte.SlitteApp.isDarkModeOn(settings))
        assertEquals(0xFFF9F9F9.toInt(), (content.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun copyrightShowsTheYear() {
        // Setting the app's clock to the real time makes the year the app reads match the year
        // Calendar gives below.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        openSettings()
        // This row is looked up by a literal title, not a string resource.
        val summary = pref("Copyright")!!.summary.toString()
        assertTrue(summary, summary.contains(Calendar.getInstance().get(Calendar.YEAR).toString()))
    }

    @Test
    fun openSourceLicencesOpenTheirScreen() {
        openSettings()
        tap(pref(R.string.title_opensourcelicence)!!)
        assertEquals(OpenSourceInfoActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun indoorBluetoothIsStoredAndGatesAirdentify() {
        openSettings()
        val bt = pref(R.string.STR_SETTINGS_indoor)!!
        val airdentify = pref(R.string.STR_SETTINGS_airdentify)!!
        // The airdentify row starts enabled, so the false after the tap can only come from
        // switching indoor Bluetooth off.
        assertTrue(airdentify.isEnabled)
        tap(bt)
        assertFalse(stored("PREF_ENABLE_BLUETOOTH", true))
        assertFalse(airdentify.isEnabled)
    }

    @Test
    fun useAsAppLauncherEnablesTheAliasAndOpensHomeSettings() {
        openSettings()
        tap(pref(R.string.STR_SETTINGS_launcher)!!)
        assertTrue(stored("PREF_USE_AS_APP_LAUNCHER", false))
        // The alias is named by its class string, and its enabled state shows that the tap
        // switched the component on through the package manager.
        val alias = ComponentName(app.packageName, "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun buildVersionThreeTapsShowAndCopyTheDeviceInfo() {
        openSettings()
        val version = pref(R.string.title_build_version)!!
        // Two taps are counted first, then 4 s of looper time pass, which is more than the 3 s
        // window.
        tap(version); tap(version)
        // The count restarts when 3 s pass without a tap.
        shadowOf(settings.mainLooper).idleFor(java.time.Duration.ofSeconds(4))
        tap(version)
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)
        // After the pause only one tap counts, so nothing has been copied yet. Two more taps make
        // three within the window, which copies the device info.
        assertFalse(clipboard.hasPrimaryClip())
        tap(version); tap(version)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().startsWith("Android ID: "))
    }

    @Test
    fun developerOptionsOpenAndStoreTheTestDarkMode() {
        openSettings()
        tap(pref(R.string.STR_SETTINGS_DEVLOPER_OPTIONS)!!)
        // The developer options fragment is found by the tag it was added under. Its change
        // listener is called directly with true, not through a click.
        val dev = settings.fragmentManager.findFragmentByTag("findThisFragment") as android.preference.PreferenceFragment
        val darkTest = dev.findPreferenceByTitle("Dark mode (test)")
        darkTest.onPreferenceChangeListener.onPreferenceChange(darkTest, true)
        assertTrue(stored("PREF_DARK_MODE_TEST", false))
    }

    /**
     * apply returns the sensor manager's shadow, so a caller can later ask which listeners it
     * holds.
     */
    private fun addGravitySensor(activity: Activity) = shadowOf(activity.getSystemService(android.hardware.SensorManager::class.java)).apply {
        addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_GRAVITY))
    }

    @Test
    fun autoScanIsStoredAndStopsTheGravitySensor() {
        // With the camera allowed, the tap turns auto scan off. That also stores false for the
        // bubble gyro scan and unregisters the main activity from the gravity sensor.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        lateinit var sensors: org.robolectric.shadows.ShadowSensorManager
        // The sensor manager's shadow is captured inside beforeCreate, so the lateinit holds a
        // value before it is read.
        openSettings(beforeCreate = { sensors = addGravitySensor(it) })
        val p = pref(R.string.pref_auto_scan_title) as android.preference.CheckBoxPreference
        assertTrue(p.isChecked)
        tap(p)
        assertFalse(p.isChecked)
        assertFalse(stored("PREF_ENABLE_AUTO_SCANN", true))
        assertFalse(stored("PREF_ENABLE_BUBBLE_GYRO_SCANN", true))
        assertFalse(sensors.hasListener(main))
    }

    @Test
    fun autoScanWithoutCameraOpensTheAppDetails() {
        // Without the camera permission the tap leaves the stored flag true and sends the user to
        // the app's system details page.
        openSettings(beforeCreate = { addGravitySensor(it) })
        tap(pref(R.string.pref_auto_scan_title)!!)
        assertTrue(stored("PREF_ENABLE_AUTO_SCANN", true))
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun bubbleScanClosesSettingsAndBindsTheBubble() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Overlay drawing is allowed, and bindService for the bubble component hands back this
        // service's binder, so the main activity's bind can succeed.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // Android binds the bubble service the main screen asks for.
        val bubble = ComponentName(app, com.Renrivo.android.slitte.qrscanner.QrBubbleService::class.java)
        val service = Robolectric.buildService(com.Renrivo.android.slitte.qrscanner.QrBubbleService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(bubble, service.onBind(Intent()))
        openSettings()
        tap(pref(R.string.pref_bubble_scan_title)!!)
        assertTrue(stored("PREF_ENABLE_BUBBLE_SCANN", false))
        // Turning bubble scan on stores the flag, finishes the settings activity and leaves the
        // main activity bound to the bubble service.
        assertTrue(settings.isFinishing)
        assertTrue(main.ismQrServiceBounded())
    }

    @Test
    fun beaconLocationActionsAskThePermissionsAndStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openSettings()
        val p = pref(R.string.pref_beacon_location_actions_title) as android.preference.CheckBoxPreference
        // Nearby was never granted: the summary asks for it.
        assertTrue(p.summary.toString().endsWith(app.getString(R.string.pref_beacon_location_actions_summary2)))
        tap(p)
        // A second idle lets the screen rebuild after the permission flow. The row is then looked
        // up again, so the checks read the row shown now.
        shadowOf(settings.mainLooper).idle()
        assertTrue(stored("PREF_ENABLE_BEACON_LOCATIONS", false))
        val rebuilt = pref(R.string.pref_beacon_location_actions_title) as android.preference.CheckBoxPreference
        assertTrue(rebuilt.isChecked)
        assertEquals(app.getString(R.string.pref_beacon_location_actions_summary), rebuilt.summary.toString())
    }

    /**
     * An Otto subscriber that records every OnSelectTapEvent posted while it is registered.
     */
    class TapRecorder {
        val events = mutableListOf<com.Renrivo.android.slitte.events.OnSelectTapEvent>()
        @com.squareup.otto.Subscribe
        fun on(event: com.Renrivo.android.slitte.events.OnSelectTapEvent) { events.add(event) }
    }

    @Test
    fun deviceEntriesOpenTheChaynsIdPages() {
        openSettings()
        val recorder = TapRecorder()
        com.Renrivo.android.slitte.utils.events.EventBus.getInstance().register(recorder)
        try {
            tap(pref(R.string.STR_SETTINGS_setupnewdevice)!!)
            tap(pref(R.string.STR_SETTINGS_beacons_add)!!)
        } finally {
            com.Renrivo.android.slitte.utils.events.EventBus.getInstance().unregister(recorder)
        }
        // Each device entry posts one event with its own accordion parameter and tapp id -2, in
        // the order the rows were tapped.
        assertEquals(listOf("?accordion=setupNewDevice", "?accordion=beaconSetup"), recorder.events.map { it.params })
        assertTrue(recorder.events.all { it.tappID == -2 })
        assertTrue(settings.isFinishing)
    }

    @Test
    fun ipRadioSwitchesAreStoredWhereTheRadioReadsThem() {
        val settingsManager = com.Renrivo.android.slitte.manager.SettingsManager.getINSTANCE()
        val gson = com.google.gson.Gson()
        val raw = app.resources.openRawResource(R.raw.locationsettings).reader().readText()
        val withStream = com.google.gson.JsonParser.parseString(raw).asJsonObject
        // The raw location settings get a radio stream address before the screen opens, so the
        // radio rows are present when the lookups below run.
        withStream.getAsJsonObject("data").addProperty("radioStream", "https://radio.example/stream")
        settingsManager.saveLocationSettingsResponse(gson.fromJson(withStream, com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse::class.java))
        try {
            openSettings()
            tap(pref(R.string.title_autostart)!!)
            tap(pref(R.string.title_play_on_background)!!)
            tap(pref(R.string.title_only_on_wifi)!!)
            assertTrue(stored("PREF_AUDIO_PLAY_ON_START", false))
            assertTrue(stored("PREF_AUDIO_PLAY_IN_BACKGROUND", false))
            assertTrue(stored("PREF_AUDIO_ONLY_ON_WIFI", false))
        } finally {
            // The unmodified raw resource is saved back, so later tests see settings without the
            // stream address.
            settingsManager.saveLocationSettingsResponse(gson.fromJson(raw, com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse::class.java))
        }
    }

    @Test
    fun appModeUnlockNeedsTheTapsAndThePassword() {
        // App mode is unlocked after 3 menu clicks and the password 1234. The first two clicks
        // show no dialog, and the third opens one.
        Preferences.setPreference(app, "PREF_SETTINGS_APP_MODE", "{\"tapCount\":3,\"password\":\"1234\"}")
        openSettings()
        val shadow = shadowOf(settings)
        shadow.clickMenuItem(R.id.menu_item_settings_app_mode)
        shadow.clickMenuItem(R.id.menu_item_settings_app_mode)
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        shadow.clickMenuItem(R.id.menu_item_settings_app_mode)
        shadowOf(settings.mainLooper).idle()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's custom view is the password field itself, so its text is entered directly.
        val input = shadowOf(dialog).view as android.widget.EditText
        input.setText("1234")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(settings.mainLooper).idle()
        assertEquals(com.Renrivo.android.slitte.AppModePreferenceActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 s of real time. Each round runs the main looper's posted work and
        // sleeps 20 ms, so background threads can answer and post back.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * 0 is returned when the option was never stored.
     */
    private fun qrOption() = Preferences.getPreference(app, "PREFERENCES_QR_CODE_SETTING", 0)

    @Test
    fun qrCodeLifetimeIsReadFromAndSentToTheUserSettingsServer() {
        standin.server.StandInServer.start()
        Preferences.setPreference(app, "PREFERENCES_QR_CODE_SETTING", 1)
        // (The main screen logs out at start for this site, so the user logs in before opening settings.)
        val login = com.Renrivo.android.slitte.login.LoginHost
        // The login happens in beforeSettings, after the main screen has started and before its
        // settings entry is clicked.
        openSettings(beforeSettings = { assertTrue(login.login(login.ANNA)) })
        // A user who never set one has no limit: option 4.
        waitFor("lifetime read") { qrOption() == 4 }
        tap(pref(R.string.pref_qr_code_title)!!)
        // The list dialog's page answers with the second option (3 hours).
        val page = shadowOf(com.Renrivo.android.slitte.web.WebDialog.getInstance().webViewDialog).getJavascriptInterface("WebDialog")
        // The page's close method is called by reflection, as page script would call it. The JSON
        // selects value 2 with button type 1.
        page.javaClass.getMethod("close", String::class.java).apply { isAccessible = true }
            .invoke(page, "{\"buttonType\":1,\"selection\":[{\"value\":2}]}")
        waitFor("lifetime sent") { qrOption() == 2 }
        // (and the screen has shown it: the text update follows the stored option)
        Thread.sleep(200)
        // Runs the screen's pending update, posted after the option was stored.
        shadowOf(settings.mainLooper).idle()
        // The server keeps it for this user: the next settings screen reads it back.
        Preferences.setPreference(app, "PREFERENCES_QR_CODE_SETTING", 4)
        // The first settings activity is destroyed before the reopen, so only the new screen reads
        // the value.
        controller.pause().stop().destroy()
        tapSettingsEntry()
        // The local value was set to 4, so only a fresh read from the server can bring it back to
        // 2.
        waitFor("lifetime read back") { qrOption() == 2 }
    }

    /**
     * Searches only this fragment's own screen, and first throws when no row has the title.
     */
    private fun android.preference.PreferenceFragment.findPreferenceByTitle(title: String): Preference {
        val adapter = preferenceScreen.rootAdapter
        return (0 until adapter.count).map { adapter.getItem(it) as Preference }.first { it.title?.toString() == title }
    }

    @Test
    fun appStartSoundIsOnByDefaultAndStored() {
        openSettings()
        val p = pref(R.string.app_start_audio_enabled) as android.preference.CheckBoxPreference
        assertTrue(p.isChecked)
        tap(p)
        // The default of true means this passes only when the tap actually wrote false.
        assertFalse(stored("PREF_APP_START_SOUND_ENABLED", true))
    }

    @Test
    fun airdentifyRangeIsKeptByTheServerAndFlipsBackWhenItCannotBeSent() {
        val login = com.Renrivo.android.slitte.login.LoginHost
        openSettings(beforeSettings = { assertTrue(login.login(login.BEN)) })
        val p = pref(R.string.STR_SETTINGS_airdentify) as android.preference.CheckBoxPreference
        // BEN starts with the box unchecked. After the tap the stored value becomes the range 100,
        // and -1 stands for a missing key.
        assertFalse(p.isChecked)
        tap(p)
        waitFor("range sent") { Preferences.getPreference(app, "PREF_ENABLE_AIRDENTIFY", -1) == 100 }
        assertTrue(p.isChecked)
        // the server keeps the range for this user
        val server = java.net.URL("https://service.example/v0.5/378/User/Airdentify").openConnection() as java.net.HttpURLConnection
        // The server is asked directly with the same bearer token the app sends, so the range it
        // returns is the one stored for this user.
        server.setRequestProperty("Authorization", "Bearer " + com.Renrivo.android.slitte.manager.LoginManager.instance!!.webToken)
        // Spaces are removed before the comparison, so only the JSON content matters, not its
        // formatting.
        assertEquals("{\"range\":100}", server.inputStream.reader().readText().replace(" ", ""))
        // logged out, the range can't be sent: the box flips back and the stored range stays
        login.reset()
        // After the logout the tap cannot send, so the box ends checked again and the stored 100
        // is kept.
        tap(p)
        assertTrue(p.isChecked)
        assertEquals(100, Preferences.getPreference(app, "PREF_ENABLE_AIRDENTIFY", -1))
    }

    @Test
    fun imprintAndPrivacyOpenTheSiteTappsInTheWebScreen() {
        // the site's settings and tapps come from the site API
        main = com.Renrivo.android.slitte.start.StartHost.launch()
        while (shadowOf(main).nextStartedActivity != null) { /* what the start opened */ }
        // Each footer title is paired with its tapp id, which ends the opened address: the imprint
        // opens .../tapp/index/250361.
        for ((title, tapp) in listOf(R.string.STR_FOOTER_IMPRINT to 250361, R.string.STR_FOOTER_PRIVACY to 250362)) {
            // Settings are reopened in every round, because tapping a row finishes the settings
            // activity, as asserted at the end of the loop.
            tapSettingsEntry()
            tap(pref(title)!!)
            val web = shadowOf(settings).nextStartedActivity
            assertEquals(com.Renrivo.android.slitte.WebActivity::class.java.name, web.component!!.className)
            assertEquals("https://sites.example/12345-67890/tapp/index/$tapp", web.getStringExtra("INTENT_EXTRA_URL_EXTERN"))
            assertTrue(settings.isFinishing)
        }
    }
}
