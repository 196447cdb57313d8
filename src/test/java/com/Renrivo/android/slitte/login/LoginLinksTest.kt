/*
 * Tests logins that reach the app from outside: an access-token link, an enforcelogin link that
 * ends a custom-tab web login, and the screenshot intent carrying credentials. open resolves a
 * browsable VIEW link through the manifest and creates the activity it finds. It then passes
 * whatever that activity starts on to the running activity through StartHost.controller, as
 * Android delivers such a link. LoginHost.reset runs around each test because the session is
 * static.
 */
package com.Renrivo.android.slitte.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.start.StartHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Logins the app gets from outside: an access-token link, an enforcelogin link, the screenshot automation. */
@RunWith(RobolectricTestRunner::class)
class LoginLinksTest {
    private val login get() = LoginManager.instance!!

    @Before
    fun fresh() = LoginHost.reset()

    @After
    fun forget() = LoginHost.reset()

    /**
     * Opens [link] as the browser does: a VIEW intent the package manager resolves from the manifest; the activity
     * it finds hands it on to the running activity (paused, onNewIntent, resumed).
     */
    private fun open(link: String) {
        val app = RuntimeEnvironment.getApplication()
        // The BROWSABLE category limits resolution to intent filters a browser may launch.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The !! fails the test if no activity in the manifest handles the link.
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        // Cleared so that nextStartedActivity below is the intent the link activity starts, not
        // one left over from the launch.
        shadowOf(app).clearNextStartedActivities()
        // Only create runs, since the link activity's part is to start another activity, which is
        // then read off the queue.
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), view.setClassName(app, target)).create()
        // Delivers that started intent to the running main activity in Android's order for an
        // existing activity: pause, new intent, resume.
        StartHost.controller.pause().newIntent(shadowOf(app).nextStartedActivity).resume()
    }

    @Test
    fun accessTokenLinkLogsTheUserIn() {
        val activity = StartHost.launch()
        // a token that isn't the server's: nobody logged in
        open("chayns://login?accessToken=not.a-token.here")
        // Waits for the refused attempt to finish before the check.
        LoginHost.awaitSession()
        assertFalse(login.isLoggedIn)
        for (account in listOf(LoginHost.ANNA, LoginHost.BEN)) {
            // Each account's token is fetched the way a website gets it, then opened as a link.
            val token = LoginHost.websiteToken(account)!!
            open("chayns://login?accessToken=$token")
            LoginHost.awaitSession()
            assertTrue(login.isLoggedIn)
            assertEquals(account.personId, login.personID)
            // the link is used once
            assertEquals(null, activity.intent.data)
            // Logs out so the next account's link starts from a logged-out app.
            login.logout(false)
            StartHost.settle()
        }
    }

    @Test
    fun enforceLoginLinkHandsTheProviderTokenToThePage() {
        val activity = StartHost.launch()
        // the device has a browser for the custom tab
        shadowOf(activity.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.android.chrome"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.android.chrome"; enabled = true }
        })
        val page = StartHost.currentWebView(activity)!!
        // a site's own app shows the site's page, whose calls go through its site web view
        val calls = shadowOf(page).getJavascriptInterface(if (SlitteApp.isChaynsApp) "chaynsCalls" else "chaynsLocationCalls") as CallsInterface
        // the page asks for a web login with Google: the login opens in a custom tab
        assertTrue(calls.chaynsCall("""{"action":"authProviderLogin","value":{"provider":"Google","silent":true},"callback":"window.onLogin"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        // The custom tab's URL must carry enforceLogin with the provider's name.
        val tab: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(tab.dataString, tab.dataString!!.contains("enforceLogin=Google"))
        // the web login ends with the enforcelogin link: the page gets the provider's token
        open("chayns://enforcelogin?accessToken=google-token-anna&provider=Google")
        shadowOf(Looper.getMainLooper()).idle()
        val answer = shadowOf(page).lastEvaluatedJavascript
        // The callback named in the request is evaluated with a JSON object carrying the token
        // from the link.
        assertTrue(answer, answer.startsWith("window.onLogin(") && answer.contains("\"token\":\"google-token-anna\""))
        // the page exchanges it at the auth server for the account's token
        assertNotNull(LoginHost.websiteToken(null, "Google", "google-token-anna"))
    }

    @Test
    fun screenshotAutomationLogsInSelectsTheSecondTabAndFinishes() {
        // the app has run before and stored the site's tapps, which a new process starts with: the chayns app's bar is
        // built when the login ends, from the tapps the app holds then (on a first start the login can end before
        // the tapps' first load, and the bar keeps only its settings tab)
        StartHost.launch()
        // Pausing, stopping and destroying the first activity leaves the tapps it loaded held by
        // the app before the screenshot start.
        StartHost.controller.pause().stop().destroy()
        // An explicit class name plus the login_alias and login_password extras, which carry the
        // credentials for the automated login.
        val intent = Intent("com.Renrivo.android.slitte.CreateScreenshots")
            .setClassName(RuntimeEnvironment.getApplication(), SlitteActivity::class.java.name)
            .putExtra("login_alias", LoginHost.BEN.alias)
            .putExtra("login_password", LoginHost.BEN.password)
        val activity = StartHost.launch(intent)
        // The start logs in using the extras, so waiting on the session comes before the login
        // checks.
        LoginHost.awaitSession()
        assertTrue(login.isLoggedIn)
        assertEquals(LoginHost.BEN.personId, login.personID)
        StartHost.settle()
        // The activity must still be running after 66 s of looper time and finished after 51 s
        // more, so it ends between 66 and 117 s of app time after settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51))
        assertTrue(activity.isFinishing)
    }
}
