/*
 * Tests the app-mode kiosk, the tapp screen that runs full screen and is configured by a JSON
 * preference. The preference holds whether the mode is on, which tapp to show, and how many taps
 * open its settings. The tests read each started activity from Robolectric's start queue and drive
 * the activity lifecycles by hand. This covers the tap gesture, a changed tapp being taken over
 * after a trip to the settings, the main screen handing off to the kiosk, and a push bringing the
 * kiosk back.
 */
package com.Renrivo.android.slitte.screens

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.Renrivo.android.slitte.AppModePreferenceActivity
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.KioskTappActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The app-mode tapp runs full screen; taps in a row, each within 2 s of the last, open the app-mode settings. */
@RunWith(RobolectricTestRunner::class)
class KioskTappTest {
    @Test
    fun tapsInARowOpenAppModeSettings() {
        // The tapp id 7 matches the tapp passed to the kiosk below, and tapCount 3 sets how many
        // taps open the settings.
        Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS_APP_MODE",
            """{"enabled":true,"tappId":7,"tapCount":3}""")
        val tapp = Tab()
        tapp.tappID = 7
        tapp.url = "https://tapp.example/7"
        val intent = Intent(SlitteApp.appContext, KioskTappActivity::class.java).putExtra(ExclusiveActivity.INTENT_EXTRA_TAPP, tapp)
        val kiosk = Robolectric.buildActivity(KioskTappActivity::class.java, intent).setup().get()
        // The hide-navigation flag being set on the decor view is what shows the full-screen mode.
        assertTrue((kiosk.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)

        for (tap in 1..3) {
            // Each gap between taps is 1.5 s, which stays inside the 2 s window. The check before
            // each tap shows that nothing opens until the third tap.
            if (tap > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            assertNull("opened before the last tap", shadowOf(kiosk).peekNextStartedActivity())
            tap(kiosk)
        }
        assertEquals(AppModePreferenceActivity::class.java.name, shadowOf(kiosk).nextStartedActivity?.component?.className)
    }

    /**
     * Each tap is only an ACTION_DOWN at the current uptime. So the time between taps comes from
     * idling the main looper, not from the event times.
     */
    private fun tap(kiosk: KioskTappActivity) {
        val now = SystemClock.uptimeMillis()
        kiosk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    }

    /** The kiosk the main screen starts for the app-mode tapp. */
    private fun kioskFrom(main: SlitteActivity) = generateSequence { shadowOf(main).nextStartedActivity }
        .first { it.component?.className == KioskTappActivity::class.java.name }
        .let { Robolectric.buildActivity(KioskTappActivity::class.java, it).setup() }

    /**
     * This reads the last URL loaded into the kiosk's WebView, and it requires that the URL
     * fragment already exists.
     */
    private fun loadedUrl(kiosk: KioskTappActivity) = shadowOf(kiosk.m_urlFragment!!.webView).lastLoadedUrl

    @Test
    fun theKioskShowsItsTappAndTheOtherOneAfterTheAppModeTappChanges() {
        Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS_APP_MODE", """{"enabled":true,"tappId":${Site.NEWS},"tapCount":3}""")
        // The app-mode tapp is set to the news tapp before the main screen starts, so the main
        // screen hands off to it on setup.
        Site.load()
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        val kiosk = kioskFrom(main.get())
        // The kiosk covers the main screen, so the main screen is moved through the pause and stop
        // it would get on a device.
        main.pause().stop()
        assertEquals("https://sites.example/12345-67890/tapp/index/${Site.NEWS}", loadedUrl(kiosk.get()))

        // three taps open the app-mode settings, where the user picks the site's first tapp
        repeat(3) { tap(kiosk.get()) }
        val settings = Robolectric.buildActivity(AppModePreferenceActivity::class.java, shadowOf(kiosk.get()).nextStartedActivity).setup().get()
        // The settings screen now covers the kiosk, so the kiosk is paused and stopped.
        kiosk.pause().stop()
        val screen = (settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment).preferenceScreen
        // The row is found by its "Tapp" title rather than by its position, so reordering the
        // preferences does not break the test.
        val row = (0 until screen.rootAdapter.count).first { (screen.rootAdapter.getItem(it) as? ListPreference)?.title == "Tapp" }
        settings.findViewById<ListView>(android.R.id.list).performItemClick(null, row, 0)
        Site.after(100) // the list dialog is drawn; the choice closes it on its next frame, which stores it
        // Index 0 picks the site's first tapp, which the URL prefix checked at the end relies on.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 0, 0)
        Site.after(100)
        settings.finish()

        // back in the kiosk, it gives way; the main screen starts the kiosk of the new tapp
        kiosk.restart().start().resume()
        // On its return the kiosk sees that the app-mode tapp has changed and finishes.
        assertTrue(kiosk.get().isFinishing)
        main.restart().start().resume()
        val other = loadedUrl(kioskFrom(main.get()).get())
        // Only the prefix is compared, because the new kiosk's URL may carry more after the tapp
        // id.
        assertTrue(other, other!!.startsWith("https://sites.example/12345-67890/tapp/index/${Site.FIRST}"))
    }

    @Test
    fun mainScreenHandsOffToTheAppModeTappAndAPushBringsItBack() {
        Preferences.setPreference(SlitteApp.appContext, "PREF_SETTINGS_APP_MODE", """{"enabled":true,"tappId":${Site.NEWS},"tapCount":3}""")
        Site.load()
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val handOff = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == KioskTappActivity::class.java.name }
        @Suppress("DEPRECATION")
        val tapp = handOff!!.getParcelableExtra<Tab>(ExclusiveActivity.INTENT_EXTRA_TAPP)!!
        assertEquals(Site.NEWS, tapp.tappID)
        assertFalse(tapp.isInjectHeader)

        // the kiosk goes to the background; a push arrives and brings it to the front again
        val kiosk = Robolectric.buildActivity(KioskTappActivity::class.java, handOff).setup()
        // The kiosk is put in the background before the push arrives, so that bringing it back is
        // observable as a new start.
        kiosk.pause().stop()
        val push = Robolectric.buildService(ChaynsFirebaseMessagingService::class.java).create().get()
        // This message carries data only, a single "message" entry.
        push.onMessageReceived(RemoteMessage.Builder("sender").addData("message", "Neu").build())
        val again = shadowOf(kiosk.get()).nextStartedActivity
        assertEquals(KioskTappActivity::class.java.name, again?.component?.className)
        // Bringing the kiosk back must reorder the existing instance to the front rather than
        // stack a new one.
        assertTrue((again!!.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
        kiosk.destroy()
    }
}
