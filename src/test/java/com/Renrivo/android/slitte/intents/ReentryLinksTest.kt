/*
 * Covers links and extras that reach the activity again: selection by position, links on the main
 * web host, links kept in preferences, and the reload and re-entry extras. Most tests start at the
 * first tapp and send one intent. The cold-start test instead runs one start, ends it, and starts
 * again with StartHost, making the async tasks serial so the link's selection lands last. Timed
 * waits let the bar's delayed first build run before links that need it. A login is undone in
 * teardown and the inbox preference in a finally block, so neither reaches a later test.
 */
package com.Renrivo.android.slitte.intents

import android.content.Intent
import android.os.AsyncTask
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.start.StoredLogin
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers

/** Links by position, chayns.de redirects, stored links, the reload and re-entry extras. */
@RunWith(RobolectricTestRunner::class)
class ReentryLinksTest {

    private val current get() = TabManager.getINSTANCE().currentTappId

    @After
    fun forget() = StoredLogin.forget()

    @Test
    fun selectTappLinkByPositionSelectsTheTappAtThatPosition() {
        val app = Site.startAtFirst()
        // Position 2 is expected to select Site.NEARBY.
        Site.send(app, Site.protocol("chayns://selecttapp?Position=2"))
        Site.until { current == Site.NEARBY }
    }

    @Test
    fun linkStartingANewProcessWinsOverTheFirstTapp() {
        // the app ran before (its site's tapps loaded); its process has ended
        StartHost.launch()
        // Pausing, stopping and destroying ends the first run; what it stored stays for the start
        // that follows.
        StartHost.controller.pause().stop().destroy()
        // a link starts it in a new process: the tapps reload, unchanged, while the linked tapp shows. The start selects
        // the first tapp, then the link's, each in a SelectTappTask on the thread pool; they end here in that order (in
        // the other order the app ends on the first tapp)
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR)
        // Aimed explicitly at SlitteActivity, so the second launch starts this activity with the
        // link.
        val link = Site.protocol("chayns://selecttapp?tappId=${Site.NEWS}")
            .setClassName(SlitteApp.appContext!!, SlitteActivity::class.java.name)
        StartHost.launch(link)
        Site.until { current == Site.NEWS }
    }

    @Test
    fun chaynsDeNearbyLinkOnAColdStartWaitsForTheBarThenSelectsTheTapp() {
        StoredLogin.set()
        // Started by a web link while logged in: the redirect is parked on the activity instead of
        // running at once.
        Site.start(Site.protocol("https://chayns.de/nearby"))
        Site.settle()
        // parked until the bar's first build has run (1 s), then run (1 s later)
        assertTrue(SlitteActivity.instance!!.chaynsDeRedirectAction != null)
        // The first 1.1 s lets the bar's first build run; the second 1.1 s lets the parked
        // redirect run.
        Site.after(1100)
        Site.settle()
        Site.after(1100)
        Site.until { current == Site.NEARBY }
        // The parked action is cleared once it has run.
        assertNull(SlitteActivity.instance!!.chaynsDeRedirectAction)
    }

    @Test
    fun chaynsDeLinksSelectTheIdTappOrTheTabWhoseCustomUrlHasThePath() {
        StoredLogin.set()
        val app = Site.start()
        // the bar's first build has run
        Site.after(1100)
        Site.settle()
        Site.after(400)
        Site.until { current == Site.FIRST }
        Site.send(app, Site.protocol("https://chayns.de/id"))
        Site.until { current == -2 }
        // Gives the news tapp a custom URL with the link's path, so the next link can only be
        // matched through that custom URL.
        TabManager.getINSTANCE().getTapp(Site.NEWS)!!.customUrl = "https://chayns.de/neuigkeiten"
        Site.send(app, Site.protocol("https://chayns.de/neuigkeiten"))
        Site.until { current == Site.NEWS }
    }

    @Test
    fun chaynsDeInboxLinkOpensTheSmartClient() {
        // a logged-in user whose smart-client servers were found: the inbox is in the bar
        StoredLogin.set()
        // Set before the start so the bar is built with the inbox in it; it is removed in the
        // finally block even when a wait fails.
        Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", true)
        try {
            val app = Site.start()
            Site.after(1100)
            Site.settle()
            Site.until { current == Site.FIRST }
            Site.send(app, Site.protocol("https://chayns.de/inbox"))
            Site.after(1100)
            // the smart client's site view is made and selected, and the app knows it is in front
            Site.until { current == app.get().smartClientTappId && app.get().navigationManager?.getFragmentById(current) != null }
            assertTrue(app.get().isSmartClientVisible)
        } finally {
            Preferences.removePreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE")
        }
    }

    @Test
    fun linkStoredInThePrefsIsHandledOnResume() {
        val app = Site.startAtFirst()
        StoredLogin.set()
        // Both link keys are filled before the resume; the dynamic link is the one expected to
        // win, selecting the tapp id in its query.
        Preferences.setPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", "https://link.example/selecttapp?tappId=250359")
        Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", "https://chayns.cc/ab12")
        // Pause then resume is what starts the handling of stored links.
        app.pause().resume()
        Site.until { current == Site.NEWS }
        // one link a resume; the others are dropped
        assertNull(Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null as String?))
        assertNull(Preferences.getPreference(SlitteApp.appContext, "PREF_DYNAMIC_LINK_PARAM", null as String?))
    }

    @Test
    fun reloadTappExtraReloadsTheTappInFront() {
        val app = Site.startAtFirst(page = true)
        val page = StartHost.currentWebView(app.get())!!
        // Clears the shadow's lastUrl field so the URL read below comes from the reload the extra
        // triggers.
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null)
        Site.send(app, Intent(app.get(), SlitteActivity::class.java).putExtra(SlitteActivity.INTENT_ACTION_RELOAD_TAPP, true))
        Site.settle()
        val url = shadowOf(page).lastLoadedUrl!!
        // The reloaded URL begins with the first tapp's URL; more query parameters may follow it.
        assertTrue(url.startsWith(TabManager.getINSTANCE().getTapp(Site.FIRST).url!!))
        // the first tapp's URL carries the smart-client server as a query parameter
        assertTrue(url, android.net.Uri.parse(url).getQueryParameter("davidSiteId") != null)
    }

    @Test
    fun reentryExtrasSelectTheLastTappAndSlideBackFromThreads() {
        val app = Site.startAtFirst()
        // A start intent naming Site.NEWS brings the app back on that tapp.
        Site.send(app, SlitteActivity.createStartIntent(app.get(), false, Site.NEWS))
        Site.until { current == Site.NEWS }
        // RESUME_FROM_THREADS must make the activity use the slide-in-from-left enter animation.
        Site.send(app, Intent(app.get(), SlitteActivity::class.java).putExtra("RESUME_FROM_THREADS", true))
        assertEquals(R.anim.thread_slide_in_from_left, shadowOf(app.get()).pendingTransitionEnterAnimationResourceId)
    }
}
