/*
 * Checks the launch through StartHost: that the app start finished, which layout and tapps appear
 * and which page loads, that stored settings win over the bundled ones, and that back returns
 * through the tapp history. Results depend on the build: the locationid resource compared with 378
 * decides which branch of each test applies, and the other kind of build skips or asserts
 * differently.
 */
package com.Renrivo.android.slitte.start

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start against the stand-in server: launcher -> SlitteApp -> SlitteActivity -> site data. */
@RunWith(RobolectricTestRunner::class)
class AppStartJobsTest {

    @Test
    fun startShowsTheSiteTappsAndLoadsTheFirstPage() {
        val activity = StartHost.launch()
        // SlitteApp.onCreate ran to its last step (app-start count for the review)
        assertEquals(1, Preferences.getPreference(activity, "PREF_APP_REVIEW_STARTS", 0))
        // the layout of the build's site: the chayns app's own, or a site's own app's (main_layout)
        val chayns = activity.resources.getInteger(R.integer.locationid) == 378
        assertEquals(chayns, SlitteApp.isChaynsApp)
        assertEquals(!chayns, activity.findViewById<android.view.View>(R.id.main_layout) != null)
        // the site's tapps as the server holds them
        val tapps = TabManager.getINSTANCE().tabGroups!!.flatMap { it.tabs }
        // At least five tapps must come back from the server.
        assertTrue(tapps.size >= 5)
        if (chayns) {
            // the first tapp's page in front (the URL its web view loads: StartExample prints it)
            val first = tapps.first()
            assertEquals(first.tappID, TabManager.getINSTANCE().currentTappId)
            assertTrue(StartHost.currentWebView(activity) != null)
        } else {
            // a site's own app shows its own site's page, which selects its tapps itself: the build's site id (README:
            // -Dsiteid) is that of the server's site, whose address (https://chayns.net/<siteId>) leads to its first tapp
            val siteId = activity.getString(R.string.site_id1) + "-" + activity.getString(R.string.site_id2)
            assertEquals(tapps.first().url, StartHost.loadedUrl(activity))
            assertTrue(tapps.first().url!!.startsWith("https://sites.example/$siteId/"))
            // the user agent names the site
            assertTrue(SlitteApp.userAgent, SlitteApp.userAgent.endsWith("(App; ${activity.resources.getInteger(R.integer.locationid)}; $siteId)"))
        }
    }

    @Test
    fun settingsComeFromTheAppOnAFirstInstallAndFromTheStoreAfter() {
        StartHost.launch()
        if (SlitteApp.isChaynsApp) {
            // the server's settings (maxCheckInDistance 250; the app's raw/locationsettings says 100) were stored
            assertNotNull(Preferences.getPreference(SlitteApp.appContext, "PREF_SETTINGS_LOCATION", null as String?))
            // Each value is read through a new SettingsManager, so the second one reflects the
            // removed preference and not a cached instance.
            assertEquals(250, freshSettingsManager().maxCheckInDistance)
            Preferences.removePreference(SlitteApp.appContext, "PREF_SETTINGS_LOCATION")
            assertEquals(100, freshSettingsManager().maxCheckInDistance)
        }
    }

    @Test
    fun backKeyReturnsThroughTheTappHistory() {
        val activity = StartHost.launch()
        if (!SlitteApp.isChaynsApp) return // a site's own app: its page keeps the tapp history
        val tapps = TabManager.getINSTANCE().tabGroups!!.flatMap { it.tabs }
        // Selects the second tapp by id through the activity's event handler, as a tap would;
        // settle then lets its load run.
        activity.onSelectTabEvent(OnSelectTapEvent(tapps[1].tappID, null, OnSelectTapEvent.TapEventType.TAPPID, true))
        StartHost.settle()
        assertEquals(tapps[1].tappID, TabManager.getINSTANCE().currentTappId)
        assertTrue(StartHost.loadedUrl(activity)!!.startsWith(tapps[1].url!!))
        // After one selection, back must return to the first tapp.
        activity.onBackPressed()
        StartHost.settle()
        assertEquals(tapps[0].tappID, TabManager.getINSTANCE().currentTappId)
    }

    private fun freshSettingsManager(): SettingsManager {
        // Clears the static INSTANCE by reflection so getINSTANCE builds a new manager that reads
        // preferences again; the new instance stays for later tests in the same JVM.
        val field = SettingsManager::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        field.set(null, null)
        return SettingsManager.getINSTANCE()
    }
}
