/*
 * Drives logins against the auth server that StandInServer.start() brings up. login goes through
 * LoginManager.openTobitSession, and awaitSession then waits on the session's private worker
 * executor and the main looper. websiteToken fetches tokens with plain HTTP posts, the way a
 * website would. reset and dropStaleSession clear the static SessionV2.activeSession by
 * reflection. That static field outlives each test's Application, so every login first drops a
 * session bound to an older Application.
 */
package com.Renrivo.android.slitte.login

import android.os.Looper
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.manager.LoginManager
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.util.concurrent.ExecutorService

/**
 * The user's part of a login under Robolectric: the accounts the auth stand-in holds (stubs/standin/server/
 * accounts.json) and a login through the app's own code, as the login page (openTobitSession) or the screenshot
 * automation does it. Call [reset] after (and, if the test class doesn't, before) a test that logs in.
 */
object LoginHost {
    /**
     * Holds an account's credentials and the identity the app should report after its login. name
     * joins firstName and lastName with one space.
     */
    class Account(val alias: String, val password: String, val personId: String, val firstName: String, val lastName: String) {
        val name get() = "$firstName $lastName"
    }

    val ANNA = Account("anna@example.com", "anna-pass-1", "ANN-12345", "Anna", "Berger")
    val BEN = Account("ben@example.com", "ben-pass-2", "BEN-67890", "Ben", "Cramer")

    /** Her short token lives 20 s (the other accounts' an hour). */
    val CLEO = Account("cleo@example.com", "cleo-pass-3", "CLE-24680", "Cleo", "Dorn")

    /**
     * Logs in with alias and password through LoginManager.openTobitSession (SessionV2 -> TobitLoginNetV2 ->
     * the auth stand-in) and runs the app's onLogin on the main looper. Returns whether the user is logged in.
     */
    fun login(account: Account, password: String = account.password): Boolean {
        StandInServer.start()
        // Runs before the call so that openTobitSession cannot reuse a session whose context is an
        // earlier test's Application.
        dropStaleSession()
        // The password defaults to the account's own. Passing another lets a test check that a
        // wrong one leaves the user logged out.
        LoginManager.instance!!.openTobitSession(account.alias, password)
        awaitSession()
        return LoginManager.instance!!.isLoggedIn
    }

    /** Waits until the session's network calls are done and what they handed to the main looper has run. */
    fun awaitSession() {
        val session = LoginManager.instance!!.tobitSession!!
        // Reads the current session's private worker field by reflection. This throws if no
        // tobitSession exists yet.
        val worker = SessionV2::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(session) as ExecutorService
        // Each round blocks until an empty task on the worker has run, sleeps 20 ms, then idles
        // the main looper. Three rounds cover work that passes back and forth between the worker
        // and the main thread up to three times.
        repeat(3) {
            worker.submit {}.get()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A token of the account as a website gets it from the auth server (login with alias and password, then the
     * user token), e.g. for an access-token link; [provider] and [providerToken] sign in with a provider instead.
     */
    fun websiteToken(account: Account?, provider: String? = null, providerToken: String? = null): String? {
        StandInServer.start()
        // With an account, the first post sends HTTP Basic credentials (alias:password in Base64).
        // Without one, it sends the provider token as Bearer along with the provider header. A
        // refused first post makes the whole result null.
        val long = post(4, if (account != null) "Basic " + java.util.Base64.getEncoder().encodeToString("${account.alias}:${account.password}".toByteArray())
            else "Bearer $providerToken", provider) ?: return null
        // The token from the tokenType 4 answer authorizes a second post for tokenType 1, and that
        // second token is returned.
        return post(1, "Bearer $long", null)
    }

    private fun post(tokenType: Int, authorization: String, provider: String?): String? {
        val connection = java.net.URL("https://auth.vendor.example/v2/token").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", authorization)
        connection.setRequestProperty("Content-Type", "application/json")
        provider?.let { connection.setRequestProperty("X-Authorization-Provider", it) }
        connection.outputStream.use { it.write("{\"locationId\":378,\"tokenType\":$tokenType}".toByteArray()) }
        // Any status other than 200 gives null instead of throwing, so callers can assert a
        // refusal.
        if (connection.responseCode != 200) return null
        // The answer must be JSON with a string token field; getString throws if that field is
        // missing.
        return org.json.JSONObject(connection.inputStream.reader().readText()).getString("token")
    }

    /** The requests the auth stand-in received in this JVM ("METHOD path tokenType=N provider=P -> code"). */
    @Suppress("UNCHECKED_CAST")
    fun requests(): List<String> = (System.getProperties()[REQUESTS_KEY] as List<String>?) ?: emptyList()

    /** Forgets the session (tokens in the prefs, the session object that outlives a test's application). */
    fun reset() {
        // Clears the stored tokens through the session's own clearSession before nulling the
        // static field, so the next test finds neither the object nor its saved tokens.
        val field = SessionV2::class.java.getDeclaredField("activeSession").apply { isAccessible = true }
        (field.get(null) as SessionV2?)?.clearSession()
        field.set(null, null)
    }

    /** A session made under an earlier test's application writes where this test doesn't read: drop it. */
    fun dropStaleSession() {
        val field = SessionV2::class.java.getDeclaredField("activeSession").apply { isAccessible = true }
        val session = field.get(null) as SessionV2? ?: return
        val context = SessionV2::class.java.getDeclaredField("context").apply { isAccessible = true }.get(session)
        // Compared by identity: only a session made under the current Application is kept. An
        // older one is nulled without clearSession.
        if (context !== org.robolectric.RuntimeEnvironment.getApplication()) field.set(null, null)
    }

    /**
     * A JVM-wide system property, so requests() returns every request since the JVM started. Tests
     * therefore note the log's size first and drop that many entries.
     */
    private const val REQUESTS_KEY = "standin.auth.requests"
}
