/*
 * Test helpers for driving SlitteActivity under Robolectric. load fills the TabManager singleton
 * with one group of four tabs, and start and startAtFirst build the activity right after that
 * filling. send replays the pause, newIntent, resume order Android uses for an activity that is
 * already running. until, settle and after move the main looper forward, either against real time
 * or against app time. TabManager is shared state, so load must run before each activity is built,
 * and start does this itself.
 */
package com.Renrivo.android.slitte.intents

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The site's tapps as the app holds them after loading (first tapp 250357), and the test's wait. */
object Site {
    const val FIRST = 250357
    const val NEWS = 250359
    const val NEARBY = 394940

    fun load() {
        val group = TabGroup(1, "Allgemein")
        // The four tabs are FIRST, NEWS, NEARBY and one with id -2. Each gets its name as both
        // name and text, plus a URL ending in its id.
        listOf(FIRST to "Start", NEWS to "Neuigkeiten", NEARBY to "Standorte", -2 to "chayns ID").forEach { (id, name) ->
            val tab = Tab()
            tab.tappID = id
            tab.name = name
            tab.text = name
            tab.url = "https://sites.example/12345-67890/tapp/index/$id"
            group.tabs.add(tab)
        }
        // Replaces whatever tabs an earlier test left in the singleton. Setting currentTappId to
        // -1 means no tab counts as being in front until the activity selects one, which is what
        // startAtFirst waits for.
        TabManager.getINSTANCE().setTabs(listOf(group), emptyList(), false)
        TabManager.getINSTANCE().currentTappId = -1
    }

    fun protocol(uri: String) = Intent(SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL, Uri.parse(uri))

    /** Starts the activity with [intent] as Android would and lets its first tapp come up. */
    fun start(intent: Intent? = null): ActivityController<SlitteActivity> {
        load()
        // With no intent, Robolectric builds the activity with a plain starting intent; with one,
        // the activity receives it as its starting intent.
        val controller = if (intent == null) Robolectric.buildActivity(SlitteActivity::class.java)
        else Robolectric.buildActivity(SlitteActivity::class.java, intent)
        // Robolectric's setup runs create, start, postCreate, resume and visible, so the returned
        // controller holds a resumed activity.
        return controller.setup()
    }

    /** [start]s the activity and waits until the first tapp is in front, with its page shown when [page]. */
    fun startAtFirst(page: Boolean = false): ActivityController<SlitteActivity> {
        val app = start()
        // Checked again after every looper idle: FIRST must be the current tapp, and when page is
        // true StartHost must also find a web view.
        until { TabManager.getINSTANCE().currentTappId == FIRST && (!page || com.Renrivo.android.slitte.start.StartHost.currentWebView(app.get()) != null) }
        return app
    }

    /** Sends [intent] to the running activity as Android does: paused, onNewIntent, resumed. */
    fun send(app: ActivityController<SlitteActivity>, intent: Intent) {
        app.pause()
        app.newIntent(intent)
        app.resume()
    }

    /** Runs the main looper (and the app's background tasks) until [done] holds, at most [seconds]. */
    var describe: () -> String = { "current tapp " + TabManager.getINSTANCE().currentTappId }

    /**
     * Each round idles the main looper, checks done, then sleeps 20 ms of real time so background
     * threads can progress. The deadline is real time, so the default 30 s allows roughly 1500
     * rounds. On timeout the message comes from describe, which a test can replace to report its
     * own state.
     */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not reached in $seconds s: " + describe())
    }

    /** Lets the app's background tasks end (app time stands still). */
    fun settle() = repeat(15) {
        // Fifteen rounds of idling plus 20 ms sleeps give background work about 300 ms of real
        // time, while the looper's clock stays where it is.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Lets [ms] of app time pass on the main looper. */
    fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
}
