/*
 * Tests turning a provider sign-in into the app's own session, and the check-in offer of a
 * Facebook session. The Google test opens the login page from a tapp page, answers the sign-in
 * through SignInAnswers, and trades the provider token for the user's token with exchange. It then
 * opens the session with that token. The Facebook test sets a location near the site and marks the
 * app as in front, logs in with the Facebook token, and accepts the check-in dialog. Resets run
 * around each test because sessions and SDK state persist.
 */
package com.Renrivo.android.slitte.providers

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.start.StartHost
import com.facebook.AccessToken
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import standin.SignInAnswers
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** A provider's sign-in turned into the app's own session at the auth stand-in, and what a Facebook session offers. */
@RunWith(RobolectricTestRunner::class)
class ProviderSessionTest {
    private val login get() = LoginManager.instance!!

    @Before
    fun fresh() = LoginHost.reset()

    @After
    fun forget() {
        LoginHost.reset()
        ProviderPage.reset()
    }

    @Test
    fun googleSignInOnTheLoginPageOpensTheAppsSession() {
        val (_, page) = ProviderPage.start()
        // Asking for a login makes the app start TobitLoginActivity, which is then taken from the
        // started-activity queue.
        page.call("""{"action":"login","value":{}}""")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(TobitLoginActivity::class.java.name, started.component!!.className)
        val loginActivity = Robolectric.buildActivity(TobitLoginActivity::class.java, started).setup().get()
        val loginPage = ProviderPage(loginPageWebView(loginActivity))

        // Sets the Google answer before the request, so the sign-in succeeds with this token,
        // email and display name.
        SignInAnswers.set("google", SignInAnswers.success("google-token-anna", "anna@example.com", "Anna Berger"))
        loginPage.signIn("Google")
        val answer = ProviderSignInTest.googleScreen(loginActivity, loginPage)
        // the login page redeems the provider's token at its server and opens the app's session with the user's token
        val token = exchange("Google", answer.getString("token"))
        // Opens the session by sessionId with the exchanged token instead of alias and password.
        // The result must be ANNA's account.
        loginPage.call("""{"action":"openTobitSession","value":{"sessionId":"$token"}}""")
        LoginHost.awaitSession()
        assertTrue(login.isLoggedIn)
        assertEquals(LoginHost.ANNA.personId, login.personID)
        assertEquals(LoginHost.ANNA.name, login.name)
    }

    @Test
    fun facebookSessionOffersTheCheckInAtThePlaceAndPostsIt() {
        val (activity, page) = ProviderPage.start()
        val app = RuntimeEnvironment.getApplication()
        // Location permissions plus a current GPS fix 0.0005° of latitude north of the site, about
        // 56 m, well inside the check-in distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = 52.0005 // the site's place is 52.0 / 7.0 (sites/378.json), check-in within 250 m
        here.longitude = 7.0
        here.time = System.currentTimeMillis()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)

        // the app is in front, as Android reports it (Robolectric's process lifecycle keeps its counts from earlier tests)
        SlitteApp::class.java.getDeclaredField("isActivityInForeground").apply { isAccessible = true }.setBoolean(null, true)

        // Ben signs in with Facebook and is logged in with it
        SignInAnswers.set("facebook", SignInAnswers.success(ProviderSignInTest.BEN_FACEBOOK, ProviderSignInTest.BEN_FACEBOOK_ID, "Ben Cramer"))
        // answer waits until the page has its reply. Only then is the current Facebook access
        // token read to open the app's session.
        page.signIn("Facebook")
        page.answer()
        login.openTobitSession(LoginTypes.Facebook, AccessToken.getCurrentAccessToken()!!.token)
        LoginHost.awaitSession()
        // Checked with isFBLoggedIn because the session was opened with LoginTypes.Facebook.
        assertTrue(login.isFBLoggedIn)
        StartHost.settle()
        // 300 ms of looper time let delayed work run before the latest dialog is looked up.
        Site.after(300)

        // the offer once the site's data is in: check in here at Facebook
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The latest dialog must be the check-in offer, and its text is compared word for word.
        assertEquals("Du bist gerade hier? Checke bei Facebook ein!", shadowOf(offer).message.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits up to 30 s for the log line reporting that the check-in finished.
        Site.until { ShadowLog.getLogs().any { it.msg.contains("Facebook check-in done") } }
        // the post needed the publish permission, asked for on the way
        assertTrue(AccessToken.getCurrentAccessToken()!!.permissions.contains("publish_actions"))
    }

    private fun loginPageWebView(loginPage: TobitLoginActivity): android.webkit.WebView {
        var fragment: NewURLFragment? = null
        // Polls with Site.until, which fails after 30 s if the login page's fragment never gets a
        // web view.
        Site.until { fragment = loginPage.supportFragmentManager.fragments.filterIsInstance<NewURLFragment>().firstOrNull(); fragment?.webView != null }
        return fragment!!.webView!!
    }

    /** The login page's server call: the provider's token for the user's token (auth stand-in, X-Authorization-Provider). */
    private fun exchange(provider: String, providerToken: String): String {
        // Posts tokenType 4 with the provider token as Bearer plus the provider header. Unlike
        // LoginHost.post, an answer other than 200 fails the test instead of returning null.
        val connection = URL("https://auth.vendor.example/v2/token").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $providerToken")
        connection.setRequestProperty("X-Authorization-Provider", provider)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"locationId":378,"tokenType":4}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString("token")
    }
}
