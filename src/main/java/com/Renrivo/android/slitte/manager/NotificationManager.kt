package com.Renrivo.android.slitte.manager

/**
 * Ids of the notifications the app posts itself.
 */
object NotificationManager {
    /** The welcome notification shown after the first start; cancelled once the app is opened. */
    const val NOTI_WELCOME = 1
}
