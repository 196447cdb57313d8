/*
 * Handles Firebase Cloud Messaging for the app. The token is stored in Preferences under one key
 * and read back by getTokenString(), which fetches it asynchronously when none is stored. Each
 * push is first posted whole to the notification EventBus as JSON, then shown as a notification
 * whose tap opens SlitteActivity, carrying mail ids when the push names an emailId.
 */
package com.Renrivo.android.slitte.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.manager.NotificationChannelManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renrivo.utilities.logger.Log
import org.json.JSONObject

/**
 * Receives the app's pushes: keeps the device's push token, hands a push to the open pages
 * (OnPushArrivedEvent) and shows it as a notification; a smart-client mail push opens the mail.
 */
class ChaynsFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Each new token replaces the stored one.
        Preferences.setPreference(this, PREF_PUSH_TOKEN, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data ?: return
        // Posted before the text check, so pushes without text still reach the pages; the cast
        // fits the String map to JSONObject's Map constructor.
        EventBus.getNotificationInstance().post(OnPushArrivedEvent(JSONObject(data as Map<*, *>).toString()))
        // Pushes with neither message nor text show no notification.
        val text = data["message"] ?: data["text"] ?: return
        // Channels are checked before each notification, since on Android 8 and later a
        // notification on a missing channel is not shown.
        initAllNotificationChannel()
        val intent = Intent(this, SlitteActivity::class.java)
        // SINGLE_TOP hands the intent to a SlitteActivity already on top instead of creating a new
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val mailId = data["emailId"]
        val isMail = mailId != null
        if (isMail) {
            intent.action = "INTENT_ACTION_OPEN_EMAIL"
            intent.putExtra(NOTIFICATION_EMAIL_ID, mailId)
            intent.putExtra(NOTIFICATION_SERVER_SITEID, data["siteId"])
            intent.putExtra(NOTIFICATION_FOLDER_ID, data["folderId"])
        }
        // The same id serves as notification id and PendingIntent request code. A repeat of the
        // same message replaces its notification, and different ids keep each notification's
        // extras apart despite FLAG_UPDATE_CURRENT.
        val id = (message.messageId ?: text).hashCode()
        val notification = NotificationCompat.Builder(this,
                if (isMail) NotificationChannelManager.CHANNEL_SMART_CLIENT else NotificationChannelManager.CHANNEL_PUSH)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(data["title"] ?: getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    companion object {
        private const val TAG = "ChaynsFirebaseMessaging"
        private const val PREF_PUSH_TOKEN = "PREF_PUSH_TOKEN"

        /** Extras of the intent a mail notification opens. */
        const val NOTIFICATION_EMAIL_ID = "NOTIFICATION_EMAIL_ID"
        const val NOTIFICATION_SERVER_SITEID = "NOTIFICATION_SERVER_SITEID"
        const val NOTIFICATION_FOLDER_ID = "NOTIFICATION_FOLDER_ID"

        /**
         * The device's push token, or null while it is not known yet (it is then fetched and
         * stored for the next call).
         */
        @JvmStatic
        fun getTokenString(context: Context?): String? {
            // The first call can return null; the fetched token is stored only for later calls.
            val token = Preferences.getPreference(context, PREF_PUSH_TOKEN, null as String?)
            if (token == null && context != null) {
                // The application context keeps the listener from holding on to an activity.
                val appContext = context.applicationContext
                FirebaseMessaging.getInstance().token.addOnSuccessListener { newToken ->
                    Preferences.setPreference(appContext, PREF_PUSH_TOKEN, newToken)
                }
            }
            return token
        }

        /** Drops the device's push token (on logout); a new one is issued on the next request. */
        @JvmStatic
        fun deleteToken() {
            Preferences.removePreference(SlitteApp.appContext!!, PREF_PUSH_TOKEN)
            // The stored token is removed first, so getTokenString() fetches a fresh one
            // afterwards.
            FirebaseMessaging.getInstance().deleteToken().addOnFailureListener { e ->
                Log.w(TAG, e, "deleteToken failed")
            }
        }

        @JvmStatic
        fun initAllNotificationChannel() {
            NotificationChannelManager.getInstance().checkAndUpdateNotificationChannels()
        }
    }
}
