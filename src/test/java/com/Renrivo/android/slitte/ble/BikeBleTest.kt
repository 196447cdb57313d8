/*
 * Runs bikeControl through DevicePage against a BikeNearby bike and checks the writes the bike
 * took, its state and the JSON the page got back. One bike holds the key of the booking and
 * accepts every write; the other holds a different key and disconnects before taking any.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.slitte.beacons.BeaconHost
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page's bike control with actions: after the sharing backend validated the booking, the app finds the booked bike
 * over BLE, authenticates with the booking's key (the bike's challenge, encrypted) and runs the page's actions; a bike
 * that doesn't take the key drops the connection and the page gets the failed authentication.
 */
@RunWith(RobolectricTestRunner::class)
class BikeBleTest {
    @After
    fun tearDown() {
        BeaconHost.reset()
        // DevicePage state is reset as well, so the next test starts without this test's page.
        DevicePage.reset()
    }

    /**
     * Three actions of type and value, passed unchanged to the page call.
     */
    private val actions = """[{"type":1,"value":1},{"type":2,"value":2},{"type":10,"value":0}]"""

    @Test
    fun bookedBikeRunsThePageActionsOverBle() {
        val page = DevicePage()
        // This key is the authKey the booking of this bike returns, and user key index 1 matches
        // the auth write.
        val bike = BikeNearby("F0:12:34:56:78:9A", "ES3-F0123456789A", "00112233445566778899aabbccddeeff", 1)
        val result = page.call("bikeControl", """{"bikeId":"F0:12:34:56:78:9A","authType":1,"actions":$actions}""")
        // The message shows the whole result when an exception is present.
        assertFalse(result.toString(), result.has("bikeException"))
        // The bike took the auth write first, then unlock and light mode; no power-level write
        // reached it.
        assertEquals(listOf("auth 1", "unlock 1", "lightMode 2"), bike.taken)
        assertTrue(bike.unlocked)
        val data = result.getJSONObject("bikeData")
        assertTrue(data.getBoolean("unlocked"))
        assertEquals(2, data.getInt("lightMode"))
        // A power level of 2 is the bike's starting value, left unchanged.
        assertEquals(2, data.getInt("powerLevel"))
    }

    @Test
    fun bikeWithAnotherKeyRefusesTheApp() {
        val page = DevicePage()
        // The key is different, so the app's writes don't decrypt to the bike's challenge and it
        // drops the connection.
        val bike = BikeNearby("F0:12:34:56:78:9A", "ES3-F0123456789A", "ffeeddccbbaa99887766554433221100", 1)
        val result = page.call("bikeControl", """{"bikeId":"F0:12:34:56:78:9A","authType":1,"actions":$actions}""")
        assertEquals(result.toString(), ProgressErrorType.BLE_AUTH_FAILED.numVal, result.getJSONObject("bikeException").getInt("exceptionType"))
        // The rejected auth write was never recorded, so the bike took nothing.
        assertTrue(bike.taken.isEmpty())
        assertFalse(bike.unlocked)
    }
}
