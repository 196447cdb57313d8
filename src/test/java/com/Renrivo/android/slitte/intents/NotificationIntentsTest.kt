/*
 * Each test starts the activity through Site or StartHost and delivers one intent: a push
 * notification, a beacon notification tap, a protocol link or the screenshot automation. It then
 * waits through Site.until for TabManager's current tapp id or the activity's state to reach the
 * expected value. The Site.settle and Site.after calls sit between delivery and check, and their
 * timings set when each check runs. Tests that store a login rely on the teardown forgetting it,
 * so no login carries over to another test.
 */
package com.Renrivo.android.slitte.intents

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.start.StoredLogin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications and beacon intents, the screenshot automation and the re-entry extras. */
@RunWith(RobolectricTestRunner::class)
class NotificationIntentsTest {

    /**
     * Read anew on every access, so each wait sees the tapp selected at that moment.
     */
    private val current get() = TabManager.getINSTANCE().currentTappId
    /**
     * Every push-notification case uses this action; only the extras differ.
     */
    private fun splash() = Intent("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")

    @After
    fun forget() = StoredLogin.forget()

    @Test
    fun pushNotificationOpensItsTapp() {
        val app = Site.start()
        // Waits for the start's own selection first, so the later check sees the notification's
        // selection and not the start's.
        Site.until { current == Site.FIRST }
        // The tappname 250359 is the tapp the test then expects as Site.NEWS.
        Site.send(app, splash().putExtra("type", "ShowTapp").putExtra("tappname", "250359"))
        Site.settle()
        Site.after(250)
        Site.until { current == Site.NEWS }
    }

    @Test
    fun rssPushNotificationSelectsTheSitesNewsTapp() {
        // the server's site (stubs/standin/server/sites/378.json) has a tapp named "News" (250363)
        StartHost.launch()
        // Delivered as a new intent between pause and resume, the way a notification reaches an
        // activity that is already running.
        StartHost.controller.pause().newIntent(splash().putExtra("id", "1").putExtra("type", "rss-42")).resume()
        Site.settle()
        Site.after(250)
        Site.until { current == 250363 }
        // The number after the dash in the rss type becomes a pending URL parameter for that tapp;
        // it is removed because it is held on SlitteApp and would reach later tests.
        assertEquals("rssId=42", SlitteApp.getTappURLParam(250363))
        SlitteApp.removeTappURLParam(250363)
    }

    @Test
    fun pushNotificationOpensTheSiteOfItsBundle() {
        val site = Bundle()
        site.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/12345-67890")
        site.putString("INTENT_SITEID", "12345-67890")
        // The site bundle rides inside the starting intent, so the site view is opened during the
        // start itself.
        val app = Site.start(splash().putExtra("id", "1").putExtra("type", "News").putExtra("chaynsSite", site))
        Site.settle()
        Site.after(250)
        Site.until { app.get().navigationManager?.isChaynsLocationFragmentCreated == true }
        // The external address comes from the bundle's URL extra.
        assertEquals("https://chayns.net/12345-67890", app.get().externalUrl)
    }

    @Test
    fun pushNotificationWithTappIdSelectsTheTapp() {
        val app = Site.start()
        Site.until { current == Site.FIRST }
        // The tappId extra 394940 is expected to select Site.NEARBY.
        Site.send(app, splash().putExtra("tappId", "394940"))
        Site.settle()
        Site.after(250)
        Site.until { current == Site.NEARBY }
    }

    @Test
    fun beaconNotificationTapSelectsItsTapp() {
        val app = Site.start()
        Site.until { current == Site.FIRST }
        // Beacon action 1 with a tapp id as its parameter selects that tapp; no settle step is
        // needed before the wait.
        Site.send(app, Intent("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI")
            .putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 1)
            .putExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM", "250359"))
        Site.until { current == Site.NEWS }
    }

    @Test
    fun screenshotAutomationSelectsTheSecondBottomTabInTheSiteViewAndFinishes() {
        // The automation run starts with a stored login.
        StoredLogin.set()
        val app = Site.start(Intent("com.Renrivo.android.slitte.CreateScreenshots"))
        Site.after(2000)
        // the selection goes to the site's page: a site view is open
        Site.send(app, Site.protocol("chayns://selectlocation?siteId=12345-67890"))
        Site.after(600)
        Site.until { app.get().navigationManager?.isChaynsLocationFragmentCreated == true }
        val page = app.get().navigationManager!!.chaynsLocationFragment!!.webView!!
        // After about 53 s the automation has told the page to select the second bottom tab, so
        // the last script must name that tab's id.
        Site.after(53_000)
        val second = app.get().bottomTabs!![1].tappID
        assertEquals("window.chayns.selectTapp({\"id\":$second}, \"null\")", shadowOf(page).lastEvaluatedJavascript)
        assertFalse(app.get().isFinishing)
        // The activity is still running right after the selection; only about 50 s later is it
        // finishing.
        Site.after(50_000)
        assertTrue(app.get().isFinishing)
    }
}
