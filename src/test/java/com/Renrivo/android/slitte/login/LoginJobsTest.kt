/*
 * Exercises own-account login, token renewal, logout and the forced-login start against the auth
 * server started by StandInServer. Pages are driven through the JavaScript interface registered on
 * their web views. Activities the app starts are read off Robolectric's started-activity queue by
 * started, which records them so forget can destroy them. LoginHost.reset runs before and after
 * each test because SessionV2 keeps a static session. Tests mix real-time sleeps, for the server's
 * clock, with main-looper idling, for the app's clock.
 */
package com.Renrivo.android.slitte.login

import android.content.Intent
import android.os.Looper
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.sdk.login.tobit.models.UACGroup
import com.Renrivo.android.sdk.login.utils.JWTUtils
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.start.StartHost
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** Own-account login, the token's life, logout and the forced-login start, from the app's start against the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * These are getters, not stored values, so each use reads the current LoginManager.instance
     * and Application.
     */
    private val login get() = LoginManager.instance!!
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the activities built by started; forget destroys whatever is still here. A test that
     * destroys one itself removes it first.
     */
    private var loginPages = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun fresh() = LoginHost.reset()

    @After
    fun forget() {
        loginPages.forEach { it.destroy() }
        // Leaves loginActivityStarted false for the next test, since a test may end while a login
        // page is open.
        login.loginActivityStarted = false
        LoginHost.reset()
    }

    /**
     * Returns the object registered under chaynsCalls on that web view. The cast fails if
     * something else is registered under that name.
     */
    private fun page(webView: android.webkit.WebView) = shadowOf(webView).getJavascriptInterface("chaynsCalls") as CallsInterface

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds the activity Android starts for [intent] (the next one the app started). */
    private fun <T : android.app.Activity> started(type: Class<T>): org.robolectric.android.controller.ActivityController<T> {
        // nextStartedActivity takes the oldest recorded start, so calls must follow the order in
        // which the app started activities. If nothing was started, the non-null declaration
        // throws right here.
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup brings the activity up to resumed with the exact intent the app sent. The
        // controller is kept for cleanup.
        return Robolectric.buildActivity(type, intent).setup().also { loginPages.add(it) }
    }

    private fun loginPageWebView(loginPage: TobitLoginActivity): android.webkit.WebView {
        var fragment: NewURLFragment? = null
        // Polls up to 100 times with 20 ms sleeps, about 2 s of real time, because the fragment
        // and its web view only appear after looper work. If none appears, the !! below throws.
        for (i in 0 until 100) {
            idle()
            fragment = loginPage.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().firstOrNull()
            if (fragment?.webView != null) break
            Thread.sleep(20)
        }
        return fragment!!.webView!!
    }

    private fun openSession(loginPage: android.webkit.WebView, alias: String, password: String) {
        // Alias and password are put into the JSON without escaping, so they must not contain
        // quotes or backslashes.
        page(loginPage).chaynsCall("""{"action":"openTobitSession","value":{"sessionKey":"$alias","sessionToken":"$password"}}""")
        // The call only starts the session; waiting for it makes the login-state checks that
        // follow meaningful.
        LoginHost.awaitSession()
    }

    @Test
    fun loginPageOpensTheSessionOfEachAccountAndRefusesAWrongPassword() {
        val activity = StartHost.launch()
        for (account in listOf(LoginHost.ANNA, LoginHost.BEN)) {
            // the tapp's page asks for a login: the login page opens
            assertTrue(page(StartHost.currentWebView(activity)!!).chaynsCall("""{"action":"login","value":{}}"""))
            idle()
            val loginPage = started(TobitLoginActivity::class.java)
            val loginWebView = loginPageWebView(loginPage.get())
            assertTrue(shadowOf(loginWebView).lastLoadedUrl, shadowOf(loginWebView).lastLoadedUrl.startsWith("https://login.example/login/index.html"))
            // A wrong password first: the user stays logged out and the login page stays open, so
            // the same page can then take the right password.
            openSession(loginWebView, account.alias, "wrong")
            assertFalse(login.isLoggedIn)
            assertFalse(loginPage.get().isFinishing)
            openSession(loginWebView, account.alias, account.password)
            assertTrue(login.isLoggedIn)
            // A successful login finishes the login page, which shows that the page reacted to the
            // new session.
            assertTrue(loginPage.get().isFinishing)
            assertEquals(account.personId, login.personID)
            assertEquals(account.name, login.name)
            // Settling lets background work store the user's name in the preferences before it is
            // read.
            StartHost.settle()
            assertEquals(account.name, com.Renrivo.android.slitte.utils.Preferences.getPreference(app, "PREF_SAVED_USER_NAME", null as String?))
            // Destroyed and removed here so forget does not destroy it twice, and the next account
            // gets a fresh login page.
            loginPage.destroy()
            loginPages.remove(loginPage)
            // Logout plus a settle bring the app back to logged out before the loop's next
            // account.
            login.logout(false)
            StartHost.settle()
            assertFalse(login.isLoggedIn)
        }
    }

    @Test
    fun shortTokenIsRenewedWhenDueTheIdTokenFetchedAndARefusedTokenLogsOut() {
        StartHost.launch()
        // CLEO is chosen because her short token lives 20 s, which the test can outlast in real
        // time.
        assertTrue(LoginHost.login(LoginHost.CLEO))
        val loginDone = System.currentTimeMillis()
        val session = login.tobitSession!!
        // the chayns app asks for the id token at login
        assertEquals(5, JSONObject(JWTUtils.decoded(session.idToken)).getInt("type"))
        // the server's max-age (20 s) from the short token's answer, which came between the long token and the login's end
        val loggedInAt = com.Renrivo.android.slitte.utils.Preferences.getPreference(app, "LONG_TOKEN_DATE", 0L)
        // cacheConrol must equal the 20000 ms max-age added to a moment between LONG_TOKEN_DATE
        // and the end of login. For example, with login stored at t and finished at t+800, t+20300
        // passes and t+21000 fails.
        assertTrue((session.cacheConrol - loggedInAt).toString(), session.cacheConrol - 20000 in loggedInAt..loginDone)
        val first = login.webToken
        // Before expiry, renewal keeps the same web token.
        login.renewWebToken(false)
        LoginHost.awaitSession()
        assertEquals(first, login.webToken)
        // The server judges expiry by real time, so this waits past cacheConrol. idleFor then
        // moves the looper's clock forward so timed work posted there can run.
        while (System.currentTimeMillis() <= session.cacheConrol) Thread.sleep(50) // the app's and the server's clock
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5100)) // the app's looper
        // The request log covers the whole JVM, so only entries after this count belong to this
        // renewal.
        val asked = LoginHost.requests().size
        login.renewWebToken(false)
        LoginHost.awaitSession()
        assertNotEquals(first, login.webToken)
        val renewal = LoginHost.requests().drop(asked)
        // The renewal must call the renew endpoint first and then fetch a new tokenType 1 token,
        // both answered with 200, in that order.
        assertTrue(renewal.toString(), renewal[0].startsWith("GET /v2/token/renew") && renewal[0].endsWith("-> 200"))
        assertTrue(renewal.toString(), renewal[1].startsWith("POST /v2/token tokenType=1") && renewal[1].endsWith("-> 200"))
        // the long token invalidated elsewhere: the server refuses it (401), the app logs out
        com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask().execute(session.longToken).get()
        // The long token was invalidated by the app's own task just above, so this renewal gets
        // refused. The user must end up logged out with webToken null.
        login.renewWebToken(true)
        LoginHost.awaitSession()
        StartHost.settle()
        assertFalse(login.isLoggedIn)
        assertNull(login.webToken)
    }

    @Test
    fun logoutSignsOutOfEveryProviderInvalidatesTheTokensAndReturnsToUserMode() {
        val activity = StartHost.launch()
        assertTrue(LoginHost.login(LoginHost.BEN))
        val session = login.tobitSession!!
        // Kept before logout so the test can later show the server refuses the long token.
        val tokens = listOf(session.longToken, session.shortToken)
        // signed in with providers too, an admin in admin mode
        com.facebook.AccessToken.setCurrentAccessToken(com.facebook.AccessToken("facebook-token-ben", "app", "10000000000002", null, null, null, null, null))
        com.twitter.sdk.android.core.TwitterCore.getInstance().sessionManager.activeSession =
            com.twitter.sdk.android.core.TwitterSession(com.twitter.sdk.android.core.TwitterAuthToken("twitter-token-ben", "secret"), 2L, "ben")
        // Gives the session a group before switching to Admin mode, which the next line asserts.
        session.uACGroups = arrayListOf(UACGroup(1, "Admins", false))
        activity.toggleMode(Globals.eUserModes.Admin)
        assertEquals(Globals.eUserModes.Admin, activity.getUserMode())
        // Notes the log's size so only the logout's DELETE calls are counted.
        val asked = LoginHost.requests().size
        // the page logs the user out
        assertTrue(page(StartHost.currentWebView(activity)!!).chaynsCall("""{"action":"logoutUser","value":{}}"""))
        StartHost.settle()
        assertFalse(login.isLoggedIn)
        assertNull(com.facebook.AccessToken.getCurrentAccessToken())
        assertNull(com.twitter.sdk.android.core.TwitterCore.getInstance().sessionManager.activeSession)
        assertEquals(Globals.eUserModes.User, activity.getUserMode())
        // Exactly two token deletions answered 204, matching the two tokens kept above.
        assertEquals(2, LoginHost.requests().drop(asked).count { it.startsWith("DELETE /v2/token") && it.endsWith("-> 204") })
        // the old tokens are dead at the server
        assertNull(LoginHost.websiteToken(null, "Tobit", tokens[0]))
    }

    @Test
    fun forcedLoginStartsOnTheStartScreenAndOpensTheAppAfterTheLogin() {
        StandInServer.start()
        val settings = SettingsManager.getINSTANCE()
        // Reads the bundled location settings and saves a copy with forceLogin and facebookConnect
        // set. The finally block saves the original text back, so later tests get unforced
        // settings.
        val raw = app.resources.openRawResource(R.raw.locationsettings).reader().readText()
        val forced = JsonParser.parseString(raw).asJsonObject
        forced.getAsJsonObject("data").addProperty("forceLogin", true)
        forced.getAsJsonObject("data").addProperty("facebookConnect", true)
        settings.saveLocationSettingsResponse(Gson().fromJson(forced, LocationSettingsResponse::class.java))
        try {
            // a login page an earlier test's app left, not this process's
            TobitLoginActivity::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // With nobody logged in and login forced, the main activity finishes at once and
            // starts the start-login screen instead.
            val main = Robolectric.buildActivity(SlitteActivity::class.java).setup()
            // nobody logged in: the start screen instead of the app
            assertTrue(main.get().isFinishing)
            val start = started(StartLoginActivity::class.java)
            // Clicking next, then 250 ms of looper time, lets the delayed start of the login page
            // run before it is read.
            start.get().findViewById<android.view.View>(R.id.btnNext).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
            val loginPage = started(TobitLoginActivity::class.java)
            openSession(loginPageWebView(loginPage.get()), LoginHost.ANNA.alias, LoginHost.ANNA.password)
            // Two seconds of looper time let the post-login start of the main activity run. Its
            // intent must ask to reload the tapp and center the logo.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            val next: Intent = shadowOf(app).nextStartedActivity
            assertEquals(SlitteActivity::class.java.name, next.component!!.className)
            assertTrue(next.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false))
            assertTrue(next.getBooleanExtra("CENTER_LOGO", false))
        } finally {
            settings.saveLocationSettingsResponse(Gson().fromJson(raw, LocationSettingsResponse::class.java))
        }
    }
}
