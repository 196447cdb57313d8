/*
 * Brings the system's notification channels in line with the app's three channels. Any channel
 * carrying the app's prefix that is not among them is deleted, then each wanted channel is
 * created. It does nothing below Android 8 or when no application context is available.
 */
package com.Renrivo.android.slitte.manager

import android.app.NotificationChannel
import android.os.Build
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp

/**
 * Keeps the app's notification channels (Android 8+) as the app defines them: creates missing
 * ones and removes channels the app no longer uses.
 */
class NotificationChannelManager private constructor() {

    fun checkAndUpdateNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val context = SlitteApp.appContext ?: return
        val manager = context.getSystemService(android.app.NotificationManager::class.java) ?: return
        val wanted = listOf(
            NotificationChannel(CHANNEL_PUSH, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_SMART_CLIENT, context.getString(R.string.smartclient_inbox), android.app.NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_SERVICES, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW)
        )
        val wantedIds = wanted.map { it.id }
        for (channel in manager.notificationChannels) {
            // Only ids with the app's prefix are candidates. Example: "slitte_old" is deleted,
            // while a channel named "other" is kept.
            if (channel.id !in wantedIds && channel.id.startsWith(PREFIX)) {
                manager.deleteNotificationChannel(channel.id)
            }
        }
        for (channel in wanted) {
            // For an existing id, the system updates only the name and description and keeps the
            // settings the user changed, so running this on every start does not reset them.
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val PREFIX = "slitte_"
        /** Pushes of the site. */
        const val CHANNEL_PUSH = PREFIX + "push"
        /** New mails of the smart client. */
        const val CHANNEL_SMART_CLIENT = PREFIX + "smartclient"
        /** Foreground services (audio stream, beacon search). */
        const val CHANNEL_SERVICES = PREFIX + "services"

        private val INSTANCE = NotificationChannelManager()

        @JvmStatic
        fun getInstance(): NotificationChannelManager = INSTANCE
    }
}
