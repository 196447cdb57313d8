/*
 * Calls three DevicePage device functions and checks the JSON they return: bikeControl's booking
 * check, heaterControl's authorization on the qa path and off it, and assembleViansLock followed
 * by bleLockAction on the new lock.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.slitte.beacons.BeaconHost
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page's bike control first has the sharing backend validate the user's booking of the bike; a heater control gets
 * its authorization online (the QA path answers the app's fixed one); a Vians lock assembly creates the lock at the
 * lock backend.
 */
@RunWith(RobolectricTestRunner::class)
class BikeHeaterTest {
    @After
    fun tearDown() {
        BeaconHost.reset()
        DevicePage.reset()
    }

    @Test
    fun bikeControlValidatesTheBookingFirst() {
        val page = DevicePage()
        val booked = page.call("bikeControl", """{"bikeId":"F0:12:34:56:78:9A","authType":1}""")
        // The booked bike's authKey is the key BikeNearby uses in BikeBleTest.
        assertEquals("00112233445566778899aabbccddeeff", booked.getJSONObject("authResponse").getJSONObject("authData").getString("authKey"))

        // An address that differs only in its last byte has no booking.
        val notBooked = page.call("bikeControl", """{"bikeId":"F0:12:34:56:78:9B","authType":1}""")
        assertFalse(notBooked.has("authResponse"))
        assertEquals(ProgressErrorType.AUTHENTICATE_ERROR.numVal, notBooked.getJSONObject("bikeException").getInt("exceptionType"))
        // Besides the error type, the page gets the backend's message unchanged.
        assertEquals("no booking of this bike", notBooked.getJSONObject("bikeException").getString("message"))
    }

    @Test
    fun heaterControlGetsItsAuthorization() {
        val page = DevicePage()
        val qa = page.call("heaterControl", """{"deviceId":"H-1","authType":1,"qa":true}""")
        // The qa path returns this fixed key.
        assertEquals("T2Kd", qa.getJSONObject("authResponse").getString("key"))
        // no live heater backend is configured in the app
        val live = page.call("heaterControl", """{"deviceId":"H-1","authType":1}""")
        assertEquals(ProgressErrorType.AUTHENTICATE_ERROR.numVal, live.getJSONObject("heaterException").getInt("exceptionType"))
    }

    @Test
    fun viansLockAssemblyCreatesTheLockAtTheBackend() {
        val page = DevicePage()
        // A request without lockName fails with INVALID_PARAMETER.
        val invalid = page.call("assembleViansLock", """{"callingCode":"49","lockId":"VL-1"}""")
        assertEquals(ProgressErrorType.INVALID_PARAMETER.numVal, invalid.getJSONObject("lockException").getInt("exceptionType"))

        // Its result isn't checked; the next call shows that the lock was created.
        page.call("assembleViansLock", """{"callingCode":"49","lockId":"VL-1","lockName":"Gartentor"}""")
        // the new lock's creator may open it
        val open = page.call("bleLockAction", """{"lockId":"VL-1"}""")
        // Only the unlock key's length of 6 characters is checked.
        assertEquals(6, open.getJSONObject("authResponse").getJSONObject("authData").getString("unlockKey").length)
    }
}
