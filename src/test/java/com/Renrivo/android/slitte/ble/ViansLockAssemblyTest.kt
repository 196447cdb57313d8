/*
 * Starts a LockNearby before the assembleViansLock call so the lock is already advertising, then
 * waits through progress answers until done sees a final state. The first test checks the keys the
 * page received against the ones the lock stored. The second checks for the pairing-button error
 * and that the lock stored nothing.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.ProgressType
import com.Renrivo.android.slitte.beacons.BeaconHost
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page's Vians lock assembly: the lock backend creates the lock and its keys, then the app finds the new lock over
 * BLE and writes the keys to it while its pairing button is pressed; the page follows the progress, with the keys.
 */
@RunWith(RobolectricTestRunner::class)
class ViansLockAssemblyTest {
    @After
    fun tearDown() {
        BeaconHost.reset()
        DevicePage.reset()
    }

    /**
     * Ends the wait at either final state, success or error; every other progressType is an
     * intermediate answer and is skipped.
     */
    private fun done(answer: org.json.JSONObject) =
        answer.getInt("progressType") == ProgressType.COMMAND_EXECUTED.value || answer.getInt("progressType") == ProgressType.ERROR.value

    @Test
    fun newLockGetsItsKeysOverBle() {
        val page = DevicePage()
        // Created before the call, so the lock is already advertising when the assembly looks for
        // it.
        val lock = LockNearby("D4:36:39:00:00:01", "Gartentor", pairing = true)
        val result = page.call("assembleViansLock", """{"callingCode":"49","lockId":"D4:36:39:00:00:01","lockName":"Gartentor"}""", ::done)
        assertEquals(result.toString(), ProgressType.COMMAND_EXECUTED.value, result.getInt("progressType"))
        assertEquals(24, result.getString("authKey").length)
        // The lock stored both keys back to back, auth key first, exactly as the page received
        // them.
        assertEquals(result.getString("authKey") + result.getString("unlockKey"), lock.keys)
    }

    @Test
    fun lockWithoutPairingButtonIsNotAssembled() {
        val page = DevicePage()
        val lock = LockNearby("D4:36:39:00:00:02", "Schuppen", pairing = false)
        val result = page.call("assembleViansLock", """{"callingCode":"49","lockId":"D4:36:39:00:00:02","lockName":"Schuppen"}""", ::done)
        assertEquals(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED.numVal, result.getJSONObject("lockException").getInt("exceptionType"))
        // A refused write must leave the lock without keys.
        assertNull(lock.keys)
    }
}
