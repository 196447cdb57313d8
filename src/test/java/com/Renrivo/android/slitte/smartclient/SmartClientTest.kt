package com.Renrivo.android.slitte.smartclient

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.LoginManager.SmartClientStatus
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.start.StartHost
import com.Renrivo.android.slitte.utils.Preferences
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The smart client (issue 10) and the opening of a mail push (issue 5), from the app's start with a logged-in
 * user, against the smart-client and push stand-ins (stubs/standin/server/smartclient.json: Anna's first server
 * is offline, her second holds her mailbox; Ben has no server; Cleo has no web access).
 */
@RunWith(RobolectricTestRunner::class)
class SmartClientTest {
    private val login get() = LoginManager.instance!!
    private val anna = LoginHost.ANNA
    private val annasServer = "77892-20002"
    private val http = OkHttpClient()

    @Before
    fun fresh() = forgetSmartClient()

    @After
    fun forget() {
        SlitteActivity.getInstance()?.closeBadgesSocket()
        ShadowLooper.idleMainLooper()
        forgetSmartClient()
    }

    /** The smart-client state the LoginManager singleton keeps across tests, and the session. */
    private fun forgetSmartClient() {
        LoginHost.reset()
        login.isSmartClientActive = SmartClientStatus.NOT_SET
        login.smartClientTopicUser = null
        LoginManager.serversMap.clear()
        SlitteApp.setDavidServers(HashMap())
        SlitteApp.setDefaultServer(null)
    }

    /** Runs the main looper (app time passing) until [done] holds, at most [seconds] of real time. */
    private fun until(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        }
        fail("not reached in $seconds s: $what (smart client ${login.isSmartClientActive})")
    }

    /**
     * The app goes to the background and comes back: the activity stops and starts, and the process lifecycle
     * (SlitteApp's observer) gets its stop and start, which Android sends after the app's last activity stopped
     * and on the first one started (ProcessLifecycleOwner counts the activities; activities earlier tests of the
     * JVM left started would keep it from seeing this one's).
     */
    private fun background() {
        StartHost.controller.pause().stop()
        process(Lifecycle.Event.ON_STOP)
        StartHost.settle()
    }

    private fun foreground() {
        StartHost.controller.restart().start()
        process(Lifecycle.Event.ON_START)
        StartHost.controller.resume()
    }

    private fun process(event: Lifecycle.Event) {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (registry.currentState != event.targetState) registry.handleLifecycleEvent(event)
    }

    /** The app started, [account] logged in (their stored user loaded), back in the foreground once. */
    private fun startLoggedIn(account: LoginHost.Account): SlitteActivity {
        val activity = StartHost.launch()
        assertTrue(LoginHost.login(account))
        StartHost.settle()
        background()
        foreground()
        return activity
    }

    private fun startWithSmartClient(): SlitteActivity {
        val activity = startLoggedIn(anna)
        until("ACTIVE") { login.isSmartClientActive == SmartClientStatus.ACTIVE }
        return activity
    }

    private fun sockets(): List<String> = (System.getProperties()["standin.smartclient.sockets"] as List<*>?)?.map { it.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun pushRegistrations(person: String): Set<String> =
        (System.getProperties()["standin.push.registrations"] as Map<String, Set<String>>?)?.get(person) ?: emptySet()

    private fun serverUrl() = "https://smartclient.example/david/$annasServer/"

    private fun unreadOnServer(): String = http.newCall(Request.Builder().url(serverUrl() + "v1.0/me/Folders/inbox")
        .header("Authorization", "Bearer " + login.webToken).build()).execute().use { JSONObject(it.body()!!.string()).getString("unreadItemCount") }

    /** The unread count the app holds for the smart-client badge (LoginManager.badgesText). */
    private fun badgesText(): String? =
        LoginManager::class.java.getDeclaredField("badgesText").apply { isAccessible = true }.get(login) as String?

    @Test
    fun serversAreProbedOnForegroundAndTheFirstThatAnswersBecomesTheDefault() {
        val activity = startWithSmartClient()
        // her first server answers and is kept as the default server; both of hers are in the registry
        assertEquals(annasServer, SlitteApp.getDefaultServer())
        assertEquals(setOf("77892-20001", annasServer), SlitteApp.davidServersPref!!.keys)
        assertEquals(serverUrl(), SlitteApp.getDefaultDavidServerUrls(annasServer))
        assertTrue(Preferences.getPreference(activity, "PREF_DAVID3_AVAILABLE", false))
    }

    @Test
    fun aUserWithoutServersHasTheSmartClientSwitchedOff() {
        // Ben has web access but no server: the list is empty
        startLoggedIn(LoginHost.BEN)
        until("NO_SERVER") { login.isSmartClientActive == SmartClientStatus.NO_SERVER }
        assertFalse(Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_DAVID3_AVAILABLE", true))
    }

    @Test
    fun aUserWithoutWebAccessIsNotChecked() {
        // Cleo has a server but no web access: the app asks for no list
        startLoggedIn(LoginHost.CLEO)
        StartHost.settle()
        assertEquals(SmartClientStatus.NOT_SET, login.isSmartClientActive)
        assertTrue(LoginManager.serversMap.isEmpty())
    }

    @Test
    fun theBadgeSocketFollowsTheAppAndTheUnreadCountIsFetched() {
        val activity = startWithSmartClient()
        // ACTIVE connects the badge socket
        val opened = "open $annasServer ${anna.personId}"
        until("socket opened") { sockets().contains(opened) }
        val openedBefore = sockets().count { it == opened }
        // the inbox count, fetched (v1.0/me/Folders/inbox?Select=unreadItemCount) when the configuration changes
        val unread = unreadOnServer()
        val configuration = Configuration(activity.resources.configuration)
        configuration.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        StartHost.controller.configurationChange(configuration)
        until("unread count $unread") { badgesText() == unread }
        // the background closes the socket, the foreground opens it again
        background()
        until("socket closed") { sockets().contains("close $annasServer ${anna.personId} 1000") }
        foreground()
        until("socket reopened") { sockets().count { it == opened } > openedBefore }
    }

    /** The intent of the notification a mail push shows (ChaynsFirebaseMessagingService), as the tap hands it on. */
    private fun mailNotificationIntent(mailId: String): Intent {
        val service = Robolectric.buildService(ChaynsFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app").setMessageId(mailId).addData("message", "New mail")
            .addData("emailId", mailId).addData("siteId", annasServer).addData("folderId", "inbox").build())
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        return shadowOf(notification.contentIntent).savedIntent
    }

    private fun open(intent: Intent) {
        StartHost.controller.pause()
        StartHost.controller.newIntent(intent)
        StartHost.controller.resume()
    }

    @Test
    fun aMailPushOpensTheMailInTheSmartClient() {
        val activity = startWithSmartClient()
        // no smart client yet: the mailbox site opens at the mail's folder, the smart-client tab selected
        open(mailNotificationIntent("m-1002"))
        var fragment: ChaynsLocationFragment? = null
        until("smart client opened") {
            fragment = activity.navigationManager?.getFragmentById(activity.smartClientTappId) as? ChaynsLocationFragment
            fragment?.webView?.let { shadowOf(it).lastLoadedUrl } != null
        }
        val siteUrl = shadowOf(fragment!!.webView!!).lastLoadedUrl
        assertTrue(siteUrl, siteUrl.startsWith("https://display.example/smart-client/$annasServer/folders/inbox?") && siteUrl.contains("id=m-1002"))
        until("smart-client tab") { TabManager.getINSTANCE().currentTappId == activity.smartClientTappId }
    }
}
