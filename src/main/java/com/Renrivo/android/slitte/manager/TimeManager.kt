/*
 * A singleton clock giving whole seconds since the Unix epoch.
 */
package com.Renrivo.android.slitte.manager

/**
 * The current time as UTC epoch seconds.
 */
class TimeManager private constructor() {

    /**
     * Integer division truncates: 1999 ms gives 1.
     */
    fun getUTCTime(): Long = System.currentTimeMillis() / 1000

    companion object {
        private val INSTANCE = TimeManager()

        @JvmStatic
        fun getInstance(): TimeManager = INSTANCE
    }
}
