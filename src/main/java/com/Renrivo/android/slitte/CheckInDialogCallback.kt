/*
 * Reacts to a boolean result: null or false does nothing, while true stores the current time under
 * PREFERENCES_LAST_CHECKIN_DIALOG_SHOW. It then shows the settings' checkInNotice in a dialog
 * whose confirm action starts LoginManager's check-in with the activity's callbackManager.
 */
package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

class CheckInDialogCallback(private val activity: SlitteActivity) : IValueCallback<Boolean> {
    override fun callback(aBoolean: Boolean?) {
        if (aBoolean != true) {
            return
        }
        // The time is saved before the dialog opens, whether or not the user confirms.
        Preferences.setPreference(
            SlitteApp.appContext,
            "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW",
            System.currentTimeMillis()
        )
        DialogManager.show(
            activity, null, SettingsManager.getINSTANCE().checkInNotice, "CheckIn",
            View.OnClickListener {
                LoginManager.getInstance()!!
                    .checkIn(activity, activity.callbackManager)
            },
            activity.resources.getString(R.string.cancel),
            null, false
        )
    }
}
