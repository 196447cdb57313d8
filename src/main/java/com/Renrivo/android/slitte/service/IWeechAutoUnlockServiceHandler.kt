/*
 * Holds one process-wide flag for the automatic iWeech unlock and sets it from three checks in a
 * fixed order: stored bookings, Bluetooth on, and Nearby granted once. The first check that fails
 * clears the flag and throws, so each call reports just one missing condition. destroy clears the
 * flag without any check.
 */
package com.Renrivo.android.slitte.service

import android.app.Activity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.IWeechUnlockException
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.IWeechBookingManager

/**
 * Decides whether the automatic unlock of booked iWeech locks may run: it needs stored bookings,
 * Bluetooth on and Nearby allowed once. A missing condition is thrown as IWeechUnlockException.
 */
class IWeechAutoUnlockServiceHandler private constructor() {

    /** True while the automatic unlock is active. */
    var isActive = false
        private set

    @Throws(IWeechUnlockException::class)
    fun startOrStopServiceBasedOnBookings(activity: Activity?) {
        // The activity is preferred as context. With neither it nor the application context, the
        // method returns without checking, and the flag keeps whatever value it had before.
        val context = activity ?: SlitteApp.appContext ?: return
        val bookingManager = IWeechBookingManager.getInstance(context)
        if (bookingManager.getBookings().isEmpty()) {
            isActive = false
            throw IWeechUnlockException(IWeechUnlockException.Type.NO_BOOKINGS)
        }
        if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
            isActive = false
            throw IWeechUnlockException(IWeechUnlockException.Type.BLUETOOTH_OFF)
        }
        if (!bookingManager.wasNearbyPermissionGrantedOnce()) {
            isActive = false
            throw IWeechUnlockException(IWeechUnlockException.Type.NEARBY_PERMISSIONS_NOT_GRANTED)
        }
        isActive = true
    }

    /** Ends the automatic unlock (on logout). */
    fun destroy() {
        isActive = false
    }

    companion object {
        private val INSTANCE = IWeechAutoUnlockServiceHandler()

        @JvmStatic
        fun getInstance(): IWeechAutoUnlockServiceHandler = INSTANCE
    }
}
