/*
 * Launches SlitteActivity under Robolectric and does the work the platform would do around it.
 * launch resets chosen singletons when a new process is wanted, creates every content provider the
 * package declares, builds the launcher activity through an ActivityController kept in controller,
 * and settles it. settle alternates main-looper idling, recorded intent services and short real
 * sleeps. runStartedServices executes those services by calling onHandleIntent by reflection.
 * currentWebView and loadedUrl read the front web view through the activity's navigationManager.
 */
package com.Renrivo.android.slitte.start

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.SlitteDataService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.util.concurrent.TimeUnit

/**
 * The host's part of a start under Robolectric (what Android and the maker's servers do): the stand-in server,
 * the app's content providers made and its started services run (Robolectric only records them), time passing
 * on the main looper.
 */
object StartHost {
    /** The launched activity's lifecycle, to pause, stop, resume it as Android would. */
    lateinit var controller: org.robolectric.android.controller.ActivityController<out SlitteActivity>

    /**
     * Starts the stand-in server (once per JVM) and the activity the manifest names as launcher; [newProcess]: in a
     * new process, whose in-memory site tapps (TabManager) start empty, not those an earlier test's app loaded.
     */
    fun launch(intent: Intent? = null, newProcess: Boolean = true): SlitteActivity {
        StandInServer.start()
        if (newProcess) {
            // Setting the static INSTANCE fields to null makes TabManager and IWeechBookingManager
            // build fresh objects on next use, as in a new process.
            TabManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // nor the app-private store an earlier app's booking manager holds (Nearby granted once ...)
            com.Renrivo.android.slitte.manager.IWeechBookingManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // the process lifecycle's counters too (the app's foreground flag follows them), not an earlier app's
            val owner = androidx.lifecycle.ProcessLifecycleOwner.get()
            // Zero counters with pause and stop already marked as sent put ProcessLifecycleOwner
            // back to the state of a process that has not yet started an activity.
            for ((field, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true))
                androidx.lifecycle.ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Without an explicit intent, the package's launcher intent is used; the !! fails at once
        // if none is declared.
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Android makes the app's content providers at the process start; Robolectric only on a first query
        val providers = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers
        // providers is null when the package declares none, in which case the loop runs over an
        // empty array.
        for (provider in providers ?: emptyArray()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<android.content.ContentProvider>, provider.authority)
        }
        // The class comes from the intent's component. asSubclass throws if it is not a
        // SlitteActivity, which the controller's type needs.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(SlitteActivity::class.java)
        // setup() drives the activity through create, start, postCreate, resume and visible in
        // that order.
        controller = Robolectric.buildActivity(activityClass, launch).setup()
        val activity = controller.get()
        settle(app)
        return activity
    }

    /** Lets [seconds] pass, running the app's started data-service requests as Android would, until nothing is left. */
    fun settle(app: Application = org.robolectric.RuntimeEnvironment.getApplication(), seconds: Long = 3) {
        // Four rounds let chained work finish. Each round advances the main looper by seconds,
        // runs the services that work started, waits 200 ms of real time, then runs what was
        // posted meanwhile. With the default of 3 s that is 12 s of looper time and at least 0.8 s
        // of real time.
        repeat(4) {
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
            runStartedServices(app)
            Thread.sleep(200) // AsyncTask and OkHttp threads hand their results to the main looper
            ShadowLooper.idleMainLooper()
        }
    }

    /** Runs the started intent services of [types] (others are dropped) as Android would. */
    fun runStartedServices(app: Application, vararg types: Class<out android.app.IntentService> = arrayOf(SlitteDataService::class.java)) {
        val shadow = shadowOf(app)
        while (true) {
            // nextStartedService takes each intent off the shadow's queue, so every intent is
            // handled once and the loop ends when the queue is empty. Intents of types not listed
            // are dropped, not put back.
            val intent = shadow.nextStartedService ?: return
            val type = types.firstOrNull { it.name == intent.component?.className } ?: continue
            // create() runs the service's onCreate. onHandleIntent is protected, so it is called
            // by reflection on the calling thread and finishes before the next intent is taken.
            val service = Robolectric.buildIntentService(type, intent).create().get()
            val onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent::class.java)
            onHandleIntent.isAccessible = true
            onHandleIntent.invoke(service, intent)
        }
    }

    /** The web view in front (a tapp's, or the site view's), or null. */
    fun currentWebView(activity: SlitteActivity): WebView? {
        // A tapp's NewURLFragment comes first. The site fragment's web view counts only when that
        // fragment is the current one; otherwise the result is null.
        val navigation = activity.navigationManager ?: return null
        return (navigation.currentFragment as? NewURLFragment)?.webView
            ?: navigation.chaynsLocationFragment?.takeIf { navigation.currentFragment === it }?.webView
    }

    /**
     * The URL comes from the shadow's record of the last loadUrl call on the front web view.
     */
    fun loadedUrl(activity: SlitteActivity): String? = currentWebView(activity)?.let { shadowOf(it).lastLoadedUrl }
}
