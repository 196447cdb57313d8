/*
 * Checks under Robolectric that the started app tracks foreground and background, and that a
 * resume hands the screen to KioskTappActivity once the stored app-mode setting names a tapp. Both
 * tests launch through StartHost and drive its activity controller, reading state from SlitteApp,
 * Preferences and the shadow application's queue of started intents.
 */
package com.Renrivo.android.slitte.start

import com.Renrivo.android.slitte.KioskTappActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Foreground/background and the kiosk hand-off of the started app. */
@RunWith(RobolectricTestRunner::class)
class AppLifecycleJobsTest {

    @Test
    fun backgroundAndForegroundAreTracked() {
        val activity = StartHost.launch()
        assertTrue(SlitteApp.isActivityInForeground)
        StartHost.controller.pause().stop()
        // settle runs the stop's posted work before the flag is read; the default false means only
        // a stored true passes.
        StartHost.settle()
        assertFalse(SlitteApp.isActivityInForeground)
        assertTrue(Preferences.getPreference(activity, "PREF_APP_APP_FROM_BACKGROUND", false))
        StartHost.controller.restart().start().resume()
        StartHost.settle()
        assertTrue(SlitteApp.isActivityInForeground)
    }

    @Test
    fun appModeSettingsNamingATappHandTheScreenToTheKiosk() {
        val activity = StartHost.launch()
        val app = shadowOf(activity.application)
        // Drains the intents queued during launch, so nextStartedActivity afterwards shows only
        // what a resume starts.
        while (app.nextStartedActivity != null) { }
        // app mode off: no hand-off on a resume
        StartHost.controller.pause().resume()
        assertNull(app.nextStartedActivity)
        // The second tapp across all groups; [1] needs at least two.
        val tapp = TabManager.getINSTANCE().tabGroups!!.flatMap { it.tabs }[1]
        // JSON with enabled true and this tapp's id; the next resume must start the kiosk with
        // that tab as INTENT_EXTRA_TAPP.
        Preferences.setPreference(activity, "PREF_SETTINGS_APP_MODE", "{\"enabled\":true,\"tappId\":${tapp.tappID}}")
        StartHost.controller.pause().resume()
        val kiosk = app.nextStartedActivity
        assertEquals(KioskTappActivity::class.java.name, kiosk.component!!.className)
        assertEquals(tapp.tappID, (kiosk.extras!!.get("INTENT_EXTRA_TAPP") as com.Renrivo.android.slitte.data.model.Tab).tappID)
    }
}
