/*
 * Top-level helpers that hand a tapp over to a separately installed app. startIntercomApp launches
 * that app with the current person's id and remembers the id in preferences. isSamePerson later
 * compares the remembered id with whoever is logged in now.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.utils.Preferences

/**
 * The intercom tapp (251441) has an app of its own: when that app is installed it is opened
 * instead of the tapp, for the person logged in here.
 */
private const val INTERCOM_PACKAGE = "com.Renrivo.android.intercom"
private const val PREF_INTERCOM_PERSON_ID = "PREF_INTERCOM_PERSON_ID"

/**
 * Opens the intercom app with the tapp's query parameters; false when it is not installed (the
 * tapp is then shown as usual).
 */
fun startIntercomApp(activity: Activity, queryParams: String? = null): Boolean {
    // getLaunchIntentForPackage returns null when the package is missing or has no launcher
    // activity, so the caller then falls back to the tapp.
    val intent = activity.packageManager.getLaunchIntentForPackage(INTERCOM_PACKAGE) ?: return false
    if (queryParams != null) {
        intent.data = Uri.parse("intercom://open?" + queryParams.removePrefix("?"))
    }
    val personId = LoginManager.instance?.personID
    intent.putExtra("personId", personId)
    return try {
        activity.startActivity(intent)
        // The id is stored only after a successful launch, so a failed launch keeps the previously
        // remembered person.
        Preferences.setPreference(activity, PREF_INTERCOM_PERSON_ID, personId)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * Whether the intercom app was last opened for the person logged in here now.
 */
val Context.isSamePerson: Boolean
    get() {
        val personId = LoginManager.instance?.personID ?: return false
        return personId == Preferences.getPreference(this, PREF_INTERCOM_PERSON_ID, null as String?)
    }
