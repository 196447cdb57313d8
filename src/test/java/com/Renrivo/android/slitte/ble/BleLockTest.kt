/*
 * Drives the bleLockAction bridge call through a fresh DevicePage and reads each JSON answer. An
 * answer holds either an authResponse carrying the unlock key or a lockException whose
 * exceptionType is compared with ProgressErrorType numbers. Within one test, three pieces of state
 * carry from call to call: the app's kept authorization, the user set through BeaconHost, and the
 * backend-down flag set by DevicePage.lockBackendDown. Order matters: an authorization must first
 * be fetched while the backend is up before a kept answer can be expected once it is down.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.slitte.beacons.BeaconHost
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page's BLE lock action gets the unlock authorization from the lock backend; the app keeps it and answers with it
 * while the backend fails, but not for another user or lock, not for an action that sets the unlock key, not after
 * the backend refused the user (401/403) and not after the booking ended.
 */
@RunWith(RobolectricTestRunner::class)
class BleLockTest {
    /**
     * Also clears the backend-down property for tests that never build a DevicePage, since only
     * DevicePage's constructor clears it otherwise.
     */
    @After
    fun tearDown() {
        System.clearProperty("standin.lockbackend.down")
        BeaconHost.reset()
        DevicePage.reset()
    }

    /**
     * Reads the numeric error kind from the answer's lockException object; an answer without one
     * throws a JSONException, which fails the test.
     */
    private fun errorType(result: JSONObject) = result.getJSONObject("lockException").getInt("exceptionType")

    @Test
    fun lockActionGetsAuthorizationFromLockBackend() {
        val page = DevicePage()
        // The constructor has cleared the backend-down flag, so this answer comes from the
        // backend, not from a kept authorization.
        val result = page.call("bleLockAction", """{"lockId":"LOCK-100","lockType":1}""")
        assertEquals(2, result.getInt("progressType"))
        assertEquals("483920", result.getJSONObject("authResponse").getJSONObject("authData").getString("unlockKey"))
    }

    @Test
    fun cachedAuthorizationAnswersOnlyTheSameUserAndLockWhileBackendIsDown() {
        val page = DevicePage()
        // Fetches the authorization for LOCK-100 while the backend is up so it is kept; this
        // answer itself is not checked.
        page.call("bleLockAction", """{"lockId":"LOCK-100"}""")
        page.lockBackendDown(true)

        // Same user and same lock id with the backend down: the kept authorization answers with
        // the same unlock key.
        val cached = page.call("bleLockAction", """{"lockId":"LOCK-100"}""")
        assertEquals("483920", cached.getJSONObject("authResponse").getJSONObject("authData").getString("unlockKey"))
        // An action that sets the unlock key gets AUTHENTICATE_ERROR even for the lock whose
        // authorization is kept.
        val settingKey = page.call("bleLockAction", """{"lockId":"LOCK-100","setUnlockKey":true}""")
        assertEquals(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorType(settingKey))
        // The test expects the kept entry to match only the way the lock was asked for, so a
        // request by name misses an entry stored by id.
        val byName = page.call("bleLockAction", """{"lockName":"Haustuer"}""")
        assertEquals("cached by id, asked by name", ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorType(byName))
        // The kept entry is still there when the user switches, so the other user's answer must
        // have no authResponse at all.
        BeaconHost.logIn(BeaconHost.OTHER)
        val otherUser = page.call("bleLockAction", """{"lockId":"LOCK-100"}""")
        assertFalse(otherUser.has("authResponse"))
        assertEquals(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorType(otherUser))
    }

    @Test
    fun noCachedAuthorizationAfterRefusalOrBookingEnd() {
        val page = DevicePage()
        // another user's lock: the backend refuses (403)
        assertEquals(ProgressErrorType.UNAUTHORIZED.numVal, errorType(page.call("bleLockAction", """{"lockId":"LOCK-300"}""")))
        // Fills the kept authorization for LOCK-100 so the next check shows that a 401 refusal
        // wins over it.
        page.call("bleLockAction", """{"lockId":"LOCK-100"}""")
        // the user's token was invalidated: the backend refuses (401) and the kept authorization is not used
        BeaconHost.logIn(BeaconHost.USER, invalidated = true)
        assertEquals(ProgressErrorType.UNAUTHORIZED.numVal, errorType(page.call("bleLockAction", """{"lockId":"LOCK-100"}""")))

        // A valid login again, so LOCK-200's booking-limited authorization can be fetched and
        // kept.
        BeaconHost.logIn(BeaconHost.USER)
        val booked = page.call("bleLockAction", """{"lockId":"LOCK-200","lockType":2}""")
        assertEquals("730155", booked.getJSONObject("authResponse").getJSONObject("authData").getString("unlockKey"))
        Thread.sleep(3000) // the booking ends 2 s after the answer
        // With the booking over, taking the backend down must yield AUTHENTICATE_ERROR instead of
        // the key 730155 fetched above.
        page.lockBackendDown(true)
        assertEquals(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorType(page.call("bleLockAction", """{"lockId":"LOCK-200","lockType":2}""")))
    }
}
