/*
 * Drives the app under Robolectric from a launch with a logged-in account through the smart-client
 * server check, the mail-push registration, the badge socket and the opening of mail
 * notifications. Each test launches through StartHost, logs an account in through LoginHost and
 * runs a background/foreground round, which is what starts the app's server check. The until
 * helper then advances the main looper while the check's OkHttp threads answer. State lives in the
 * LoginManager singleton, SlitteApp statics and JVM system properties, so forgetSmartClient runs
 * before and after every test to wait out pending calls and clear that state. Effects on the
 * server side are read back through system properties and direct HTTP calls to the server URL.
 */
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
 * The smart client and the opening of a mail push, from the app's start with a logged-in
 * user, against the smart-client and push stand-ins (stubs/standin/server/smartclient.json: Anna's second server
 * is offline, her first holds her mailbox; Ben has no server; Cleo has no web access).
 */
@RunWith(RobolectricTestRunner::class)
class SmartClientTest {
    /**
     * A getter rather than a stored value, so each use reads the current LoginManager singleton;
     * the !! fails at once if the app has not created it.
     */
    private val login get() = LoginManager.instance!!
    private val anna = LoginHost.ANNA
    /**
     * Server id that every mailbox URL is built from and that the check must pick as the default
     * server.
     */
    private val annasServer = "77892-20002"
    /**
     * Client for the test's own direct calls to the server, a new instance apart from any client
     * the app builds.
     */
    private val http = OkHttpClient()

    /**
     * The same cleanup runs before each test as well as after, so a test starts from NOT_SET
     * whatever ran earlier in the JVM.
     */
    @Before
    fun fresh() = forgetSmartClient()

    @After
    fun forget() {
        // The activity may be null when no test launched one; the socket is closed before idling
        // so the looper runs the close's callbacks before the state is cleared.
        SlitteActivity.getInstance()?.closeBadgesSocket()
        ShadowLooper.idleMainLooper()
        forgetSmartClient()
    }

    /**
     * The smart-client state the LoginManager singleton keeps across tests, and the session. The app's checks still
     * under way (an earlier test's; the app runs two at once after a login and a return) end first: their answers
     * would land in the next test's state.
     */
    private fun forgetSmartClient() {
        // Waits at most 30 s of real time for OkHttp worker threads, which carry the host they
        // call in their name, to end; after the deadline the cleanup goes on anyway, so a hung
        // call cannot block the suite.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keys.any {
                it.name.startsWith("OkHttp https://webapi.example") || it.name.startsWith("OkHttp https://smartclient.example") })
            Thread.sleep(20)
        // Runs the callbacks those calls posted to the main looper now, so they land in this state
        // and not in the next test's.
        ShadowLooper.idleMainLooper()
        LoginHost.reset()
        // Resets every LoginManager field a check or topic registration sets, plus SlitteApp's
        // server registry and default, so the next check starts with no servers known.
        login.isSmartClientActive = SmartClientStatus.NOT_SET
        login.smartClientTopicUser = null
        login.isSmartClientTopicRunning = false
        LoginManager.serversMap.clear()
        SlitteApp.setDavidServers(HashMap())
        SlitteApp.setDefaultServer(null)
    }

    /** Runs the main looper (app time passing) until [done] holds, at most [seconds] of real time. */
    private fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        // Deadline in real milliseconds; seconds * 1000L is computed as a Long, e.g. 30 gives
        // 30000.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Advances looper time by 100 ms each round so posted delays elapse, then sleeps 20 ms
            // of real time so network threads can progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        }
        // The failure message carries the current status, so a timeout shows how far the check
        // got.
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
        // Lets the work the stop posted run before the caller goes on.
        StartHost.settle()
    }

    private fun foreground() {
        // Restart and start come before the process ON_START and resume after it, so the
        // foreground observer runs while the activity is already started.
        StartHost.controller.restart().start()
        process(Lifecycle.Event.ON_START)
        StartHost.controller.resume()
    }

    private fun process(event: Lifecycle.Event) {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // handleLifecycleEvent is only called when the registry is not already in the event's
        // target state: ON_START while STARTED, or ON_STOP while CREATED, is skipped, so a
        // repeated round sends nothing twice.
        if (registry.currentState != event.targetState) registry.handleLifecycleEvent(event)
    }

    /** The app started, [account] logged in (their stored user loaded), back in the foreground once. */
    private fun startLoggedIn(account: LoginHost.Account): SlitteActivity {
        // Launch first so the app and LoginManager exist; the background/foreground round after
        // the login is what triggers the check for the logged-in account.
        val activity = StartHost.launch()
        assertTrue(LoginHost.login(account))
        StartHost.settle()
        background()
        foreground()
        return activity
    }

    private fun startWithSmartClient(): SlitteActivity {
        val activity = startLoggedIn(anna)
        // Fails after 30 s unless the check has set ACTIVE.
        until("ACTIVE") { login.isSmartClientActive == SmartClientStatus.ACTIVE }
        return activity
    }

    /**
     * Badge socket events as strings, e.g. "open <server> <person>" or "close <server> <person>
     * 1000", from a list-valued JVM system property; an unset property gives an empty list.
     */
    private fun sockets(): List<String> = (System.getProperties()["standin.smartclient.sockets"] as List<*>?)?.map { it.toString() } ?: emptyList()

    /**
     * The unchecked cast takes the property as a map from person id to registered device tokens; a
     * missing property or person gives an empty set.
     */
    @Suppress("UNCHECKED_CAST")
    private fun pushRegistrations(person: String): Set<String> =
        (System.getProperties()["standin.push.registrations"] as Map<String, Set<String>>?)?.get(person) ?: emptySet()

    /**
     * Ends with a slash so the relative paths below append directly.
     */
    private fun serverUrl() = "https://smartclient.example/david/$annasServer/"

    /**
     * Asks the server directly with the app's current web token and returns unreadItemCount as a
     * string, so it compares directly with badgesText; body()!! fails if the response has no body.
     */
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
        // Compared as a set, so both ids must be registered and their order does not matter.
        assertEquals(setOf("77892-20001", annasServer), SlitteApp.davidServersPref!!.keys)
        // The URL stored for the default must equal serverUrl(), trailing slash included.
        assertEquals(serverUrl(), SlitteApp.getDefaultDavidServerUrls(annasServer))
        assertTrue(Preferences.getPreference(activity, "PREF_DAVID3_AVAILABLE", false))
    }

    @Test
    fun aUserWithoutServersHasTheSmartClientSwitchedOff() {
        // Ben has web access but no server: the list is empty
        startLoggedIn(LoginHost.BEN)
        until("NO_SERVER") { login.isSmartClientActive == SmartClientStatus.NO_SERVER }
        // The default passed is true, so only a stored false passes; an unset preference would
        // fail.
        assertFalse(Preferences.getPreference(RuntimeEnvironment.getApplication(), "PREF_DAVID3_AVAILABLE", true))
    }

    @Test
    fun aUserWithoutWebAccessIsNotChecked() {
        // Cleo has a server but no web access: the app asks for no list
        startLoggedIn(LoginHost.CLEO)
        // There is no status to wait for, so settle lets pending work run before asserting that
        // nothing changed.
        StartHost.settle()
        assertEquals(SmartClientStatus.NOT_SET, login.isSmartClientActive)
        assertTrue(LoginManager.serversMap.isEmpty())
    }

    /** The text of the smart-client item's badge in the bottom bar, null while it is hidden or there is no item. */
    private fun bottomBadge(activity: SlitteActivity): String? {
        // Null when the bottom bar or the item for smartClientTappId is missing.
        val item = activity.customBottomNavigationView?.getMenuItemByTabId(activity.smartClientTappId) ?: return null
        // tvBadge is read by reflection; a badge that is not VISIBLE counts as none.
        val badge = item.javaClass.getDeclaredField("tvBadge").apply { isAccessible = true }.get(item) as android.widget.TextView
        return if (badge.visibility == android.view.View.VISIBLE) badge.text.toString() else null
    }

    /** A mail for Anna arrives at her server from outside (the server tells her open badge sockets). */
    private fun deliverMail(subject: String) {
        // Posts the mail straight to the inbox of the ANNA account's person id; 201 (Created) is
        // required, so a refused delivery fails here rather than as a later badge timeout.
        val body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), JSONObject().put("subject", subject).toString())
        http.newCall(Request.Builder().url(serverUrl() + "v1.0/users/${anna.personId}/Folders/inbox/Messages").post(body).build())
            .execute().use { assertEquals(201, it.code()) }
    }

    @Test
    fun theMailTopicIsRegisteredWithThePushServerAndUnregisteredOnLogout() {
        // Firebase hands the install's device token to the app's messaging service, as at a phone's first start
        val token = FirebaseMessaging.getInstance().token.result
        // onNewToken is called on a freshly created service before the login, so a token is known
        // when the check runs.
        Robolectric.buildService(ChaynsFirebaseMessagingService::class.java).create().get().onNewToken(token)
        // the check that finds her servers registers the token for her mail pushes (the push server answers 204)
        startWithSmartClient()
        // Polls the registrations for the ANNA account's person id until the token appears; the
        // topic user must then be that person.
        until("registered with the push server") { pushRegistrations(anna.personId).contains(token) }
        assertEquals(anna.personId, login.smartClientTopicUser)
        // the logout unregisters the device token for her
        login.logout(false)
        // Both must hold: the token gone from the server's registrations and the topic user
        // cleared.
        until("unregistered") { !pushRegistrations(anna.personId).contains(token) && login.smartClientTopicUser == null }
    }

    @Test
    fun theBadgeSocketFollowsTheAppAndTheUnreadCountIsFetched() {
        val activity = startWithSmartClient()
        // ACTIVE connects the badge socket
        val opened = "open $annasServer ${anna.personId}"
        until("socket opened") { sockets().contains(opened) }
        // Earlier opens are counted so the reopen wait below needs one more than this, not just
        // any open.
        val openedBefore = sockets().count { it == opened }
        // the inbox count, fetched (v1.0/me/Folders/inbox?Select=unreadItemCount) when the configuration changes
        val unread = unreadOnServer()
        // A copy of the current configuration with night mode switched on, so the controller
        // delivers a real change.
        val configuration = Configuration(activity.resources.configuration)
        configuration.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        StartHost.controller.configurationChange(configuration)
        // The stored count must equal the server's first, then the bottom item's badge must show
        // it.
        until("unread count $unread") { badgesText() == unread }
        until("badge $unread on the bottom item") { bottomBadge(activity) == unread }
        // a new mail: the server tells the socket, the bottom item shows the new count
        deliverMail("Lunch")
        // Expected count after one new mail, e.g. "3" becomes "4"; toInt throws if the server's
        // value is not a number.
        val more = (unread.toInt() + 1).toString()
        until("badge $more") { bottomBadge(activity) == more }
        // the background closes the socket, the foreground opens it again
        background()
        // The close entry carries the code 1000 after the server and person ids.
        until("socket closed") { sockets().contains("close $annasServer ${anna.personId} 1000") }
        foreground()
        // Compared with openedBefore so an open from before the background does not satisfy the
        // wait.
        until("socket reopened") { sockets().count { it == opened } > openedBefore }
    }

    /** The intent of the notification a mail push shows (ChaynsFirebaseMessagingService), as the tap hands it on. */
    private fun mailNotificationIntent(mailId: String): Intent {
        val service = Robolectric.buildService(ChaynsFirebaseMessagingService::class.java).create().get()
        // Message data names the mail, server id and folder; the posted notification is then found
        // by its email id extra.
        service.onMessageReceived(RemoteMessage.Builder("app").setMessageId(mailId).addData("message", "New mail")
            .addData("emailId", mailId).addData("siteId", annasServer).addData("folderId", "inbox").build())
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // savedIntent is the intent inside the notification's PendingIntent; single throws unless
        // exactly one notification carries this mail id, so every call needs a new id.
        return shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
            .single { it.getStringExtra(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID) == mailId }
    }

    private fun open(intent: Intent) {
        // Pause, new intent, resume: the order in which Android delivers a new intent to a running
        // activity.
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
            // Re-read on each poll because the fragment for smartClientTappId may exist only after
            // the intent is handled; done once its web view has loaded a URL.
            fragment = activity.navigationManager?.getFragmentById(activity.smartClientTappId) as? ChaynsLocationFragment
            fragment?.webView?.let { shadowOf(it).lastLoadedUrl } != null
        }
        val siteUrl = shadowOf(fragment!!.webView!!).lastLoadedUrl
        // The URL is passed as the message so a failure shows what was loaded instead.
        assertTrue(siteUrl, siteUrl.startsWith("https://display.example/smart-client/$annasServer/folders/inbox?") && siteUrl.contains("id=m-1002"))
        until("smart-client tab") { TabManager.getINSTANCE().currentTappId == activity.smartClientTappId }
        // a second mail push while the smart client is open: its web view loads the mail, with her token
        open(mailNotificationIntent("m-1003"))
        val mailUrl = "https://smartclient.example/smart-client/$annasServer/folders/inbox?id=m-1003"
        // startsWith allows further query parameters after the mail id.
        until("second mail loaded") { shadowOf(fragment!!.webView!!).lastLoadedUrl?.startsWith(mailUrl) == true }
        // The load must carry the current web token as a Bearer header.
        assertEquals("Bearer " + login.webToken, shadowOf(fragment!!.webView!!).lastAdditionalHttpHeaders["Authorization"])
        // Same instance: the second mail is loaded in the existing fragment, not a new one.
        assertTrue(fragment === activity.navigationManager?.getFragmentById(activity.smartClientTappId))
    }

    @Test
    fun theSmartClientTabGoesWhenTheUserHasNoServerAnyMore() {
        val activity = startWithSmartClient()
        // she taps the smart-client item of the bottom bar
        until("smart-client item") { activity.customBottomNavigationView?.getMenuItemByTabId(activity.smartClientTappId) != null }
        // The wait above guarantees the item exists, so the !! cannot fail here.
        activity.customBottomNavigationView!!.getMenuItemByTabId(activity.smartClientTappId)!!.performClick()
        until("smart client open") { TabManager.getINSTANCE().currentTappId == activity.smartClientTappId && activity.navigationManager?.getFragmentById(activity.smartClientTappId) != null }
        // Ben, who has no smart-client server, signs in on the phone: the next check (foreground) finds none
        assertTrue(LoginHost.login(LoginHost.BEN))
        StartHost.settle()
        background()
        foreground()
        until("NO_SERVER") { login.isSmartClientActive == SmartClientStatus.NO_SERVER }
        until("smart client removed, first tapp selected") {
            // Done once the fragment is gone and the first tapp is current; the bottom item must
            // then be gone too.
            activity.navigationManager?.getFragmentById(activity.smartClientTappId) == null && TabManager.getINSTANCE().currentTappId == SlitteActivity.firstTappId
        }
        assertNull(activity.customBottomNavigationView?.getMenuItemByTabId(activity.smartClientTappId))
    }
}
