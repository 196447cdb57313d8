/*
 * Sets up and tears down the phone and server state that the beacon and BLE tests share. phone()
 * first resets the beacon state, then starts StandInServer, grants location, turns Bluetooth on
 * and logs a user in by writing the session preferences. reset() puts the app's beacon singletons
 * back to the state of a new process, reaching private fields through reflection. posts() reads
 * what the beacon-action server recorded in a JVM system property. until() and after() drive
 * Robolectric's main looper so a test can wait for work that runs on it.
 */
package com.Renrivo.android.slitte.beacons

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.nearby.messages.NearbyBeacons
import com.Renrivo.android.slitte.login.LoginHost
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/**
 * The phone and the maker's servers of the beacon and BLE tests: a logged-in user (the session as the login leaves
 * it), Bluetooth on, location allowed, the stand-in server; and the app's beacon state of a process, reset between
 * tests (a new process on a phone).
 */
object BeaconHost {
    /** The beacon and lock users of the auth stand-in (accounts.json; TobitUserIDs 1234567 and 7654321 in locks.json, bikes.json). */
    val USER = LoginHost.Account("ada@example.com", "ada-pass-4", "ADA-1234567", "Ada", "Lovelace")
    /**
     * A second account beside USER, for a test that needs a different user.
     */
    val OTHER = LoginHost.Account("grace@example.com", "grace-pass-5", "GRA-7654321", "Grace", "Hopper")

    fun phone(user: LoginHost.Account = USER) {
        // Reset runs before anything starts, so no beacon, flag or recorded post from an earlier
        // test is left when the server and the session come up.
        reset()
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The grant goes on the application's shadow, so the app's permission checks see both
        // location permissions as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth is on before the login, so the session is written last.
        shadowOf(adapter).setEnabled(true)
        logIn(user)
    }

    /**
     * The user logs in: the session as the login leaves it, with a user token the auth stand-in issued; [invalidated]:
     * the token was invalidated on the auth server since (a logout elsewhere), so the servers refuse it.
     */
    fun logIn(user: LoginHost.Account, invalidated: Boolean = false) {
        // activeSession is a static field, hence the null receiver; clearing it leaves no session
        // object from an earlier login in the process.
        SessionV2::class.java.getDeclaredField("activeSession").apply { isAccessible = true }.set(null, null)
        // The !! fails the test with a NullPointerException when LoginHost gives no token for the
        // account.
        val token = LoginHost.websiteToken(user)!!
        if (invalidated) {
            // A DELETE on the auth server's token endpoint, sent with the token as the Bearer
            // credential.
            val connection = java.net.URL("https://auth.vendor.example/v2/token").openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Any status other than 204 fails the test before the session preferences are written.
            assertEquals(204, connection.responseCode)
        }
        // appContext can be null, and then the Robolectric application stands in for it.
        val context = SlitteApp.appContext ?: RuntimeEnvironment.getApplication()
        Preferences.setPreference(context, "SESSION_STATUS", "LOGGED_IN")
        Preferences.setPreference(context, "LONG_TOKEN", "long")
        // Only the short token is the issued one; the long token is a fixed placeholder value.
        Preferences.setPreference(context, "SHORT_TOKEN", token)
        Preferences.setPreference(context, "LOGIN_TYPE", 1)
    }

    /** The request bodies the beacon-action server took. */
    @Suppress("UNCHECKED_CAST")
    fun posts(): List<String> = (System.getProperties()["standin.beacons.posts"] as? List<String>) ?: emptyList()

    /** Runs the main looper until [done] holds, at most [seconds]. */
    fun until(seconds: Int = 30, what: String = "", done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time: 30 seconds gives 30000 ms, computed as
        // a Long.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Each round first runs the due main-looper tasks and only then checks done, so a
            // condition can also advance app time itself, as callers do with after(200).
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The short sleep gives the server and other background threads real time to answer
            // between rounds.
            Thread.sleep(20)
        }
        // The message names the awaited condition, so a timeout tells which step never happened.
        fail("not reached in $seconds s: $what")
    }

    /** Lets [ms] of app time pass on the main looper. */
    fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The app's beacon state as a new process has it, no beacon near the phone. */
    fun reset() {
        // The beacons are removed first, and idling the looper right after lets any task the
        // removal posted run now, before the state below is wiped, not after it.
        NearbyBeacons.clear()
        shadowOf(Looper.getMainLooper()).idle()
        BeaconLocationManager.beaconCollector.reset()
        val manager = BeaconLocationManager::class.java
        (manager.getDeclaredField("responseCache").apply { isAccessible = true }.get(BeaconLocationManager) as BeaconResponseCache).reset()
        // These private booleans live on the BeaconLocationManager object itself, so that object
        // is the receiver of setBoolean.
        for (flag in listOf("isScanning", "receiverRegistered", "screenTurnedOn")) {
            manager.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(BeaconLocationManager, false)
        }
        (LocalPushManager::class.java.getDeclaredField("entries").apply { isAccessible = true }.get(LocalPushManager.getInstance()) as MutableMap<*, *>).clear()
        // Both the service handler instance and the service flag go back to their cleared values.
        DetectBeaconServiceHandler.setInstance(null)
        SingletonServiceManager.detectBeaconService = false
        (System.getProperties()["standin.beacons.posts"] as? MutableList<*>)?.clear()
    }
}
