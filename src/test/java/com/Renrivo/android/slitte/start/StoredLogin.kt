/*
 * Writes a logged-in session into Preferences for the app's next start to read, and clears the
 * static activeSession of SessionV2 by reflection. set calls forget first, so the app must rebuild
 * its session from the prefs rather than reuse one in memory. Tests call forget again in @After.
 */
package com.Renrivo.android.slitte.start

import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences

/**
 * A user who logged in on an earlier run of the app: the session as the login left it in the prefs (tokens,
 * status), read by the app at its next start. [forget] drops the session object, which outlives a test's application.
 */
object StoredLogin {
    /** [uacGroups]: the user's groups as the session stores them (JSON of UACGroup), or none. */
    fun set(uacGroups: String? = null) {
        // Dropping any live session first makes the next start depend on the prefs written below
        // alone.
        forget()
        val context = SlitteApp.appContext
        // Anna's user token as the auth stand-in issued it (the servers take no other)
        val token = com.Renrivo.android.slitte.login.LoginHost.websiteToken(com.Renrivo.android.slitte.login.LoginHost.ANNA)!!
        Preferences.setPreference(context, "SESSION_STATUS", "LOGGED_IN")
        Preferences.setPreference(context, "LONG_TOKEN", "long")
        Preferences.setPreference(context, "SHORT_TOKEN", token)
        Preferences.setPreference(context, "LOGIN_TYPE", 1)
        // UAC_GROUPS is written only when groups are passed; otherwise any value already in the
        // prefs stays.
        if (uacGroups != null) Preferences.setPreference(context, "UAC_GROUPS", uacGroups)
    }

    fun forget() {
        SessionV2::class.java.getDeclaredField("activeSession").apply { isAccessible = true }.set(null, null)
    }
}
