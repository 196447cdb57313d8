/*
 * Holds app-wide constants and two enums. The ordinals of eUserModes are stored as the user mode
 * position, so reordering its entries changes what already stored values mean.
 */
package com.Renrivo.android.slitte

/**
 * App-wide constants and the enums shared by the activity, the web views and the data service.
 */
object Globals {

    /** Default of the "save last site position" preference: the last position is restored. */
    const val PREF_DEFAULT_SAVE_LAST_SITE_POSITION = true

    /**
     * Modes of the side menu; the ordinal is stored as the "user mode" position.
     */
    enum class eUserModes {
        /**
         * Ordinal 0 when stored as the user mode position; Admin is 1.
         */
        User,
        Admin
    }

    /**
     * Kinds of data the SlitteDataService loads from the server.
     */
    enum class eDataTypes {
        All,
        Tabs,
        Settings,
        User,
        Suffixes,
        ADS,
        PushRegistration
    }
}
