/*
 * Stores two things in one private SharedPreferences file behind a process-wide singleton: a flag
 * recording that Nearby permission was granted, and a set of booking strings that can be read or
 * wiped. The first getInstance call needs a non-null context; later calls may pass null because
 * the instance already exists.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps, in the app's private storage, the iWeech bookings (for the automatic unlock) and whether
 * Nearby was ever allowed, which lets beacon searches start later without an activity.
 */
class IWeechBookingManager private constructor(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun wasNearbyPermissionGrantedOnce(): Boolean = preferences.getBoolean(KEY_NEARBY_GRANTED, false)

    fun saveNearbyPermissionGrantedOnceSecure(granted: Boolean) {
        // apply writes to disk asynchronously, but the next read from these preferences already
        // sees the new value.
        preferences.edit().putBoolean(KEY_NEARBY_GRANTED, granted).apply()
    }

    /** The stored bookings (JSON, one per booking). */
    fun getBookings(): Set<String> = preferences.getStringSet(KEY_BOOKINGS, emptySet()) ?: emptySet()

    /** Forgets all bookings (on logout). */
    fun deleteBookings() {
        preferences.edit().remove(KEY_BOOKINGS).apply()
    }

    companion object {
        private const val PREFS_NAME = "iweech_bookings"
        private const val KEY_BOOKINGS = "bookings"
        private const val KEY_NEARBY_GRANTED = "nearby_permission_granted_once"
        private var INSTANCE: IWeechBookingManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): IWeechBookingManager {
            if (INSTANCE == null) {
                // Keeps the application context, so the singleton never holds on to an activity.
                INSTANCE = IWeechBookingManager(context!!.applicationContext)
            }
            return INSTANCE!!
        }
    }
}
