/*
 * Dispatches a beacon's server-assigned JSON action, by its type string, to one of four handlers:
 * opening a site inside the app, opening a URL in a browser activity, posting a local
 * notification, or parsing and running a CC action. handleAction is the entry point, and
 * openChaynsLocation can also be called on its own. Each handler returns quietly when the JSON,
 * the needed field or a context is missing. Whether a local push appears depends on the
 * found-state that the LocalPushManager singleton last recorded for the beacon id.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.manager.NotificationChannelManager
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.google.gson.JsonElement
import com.renrivo.utilities.logger.Log

/**
 * Carries out the action the server assigned to a found beacon: open a chayns site, open a URL,
 * show a local push (once per visit, see LocalPushManager) or run a chayns call (CC action).
 */
object BeaconActionManager {
    private const val TAG = "BeaconActionManager"

    @JvmStatic
    fun handleAction(action: JsonElement?, beaconId: String?) {
        // The type from getActionType is compared against each Type's value, and any type matching
        // none of the four is only logged.
        when (BeaconAction.getActionType(action)) {
            BeaconAction.Type.OPEN_CHAYNS_LOCATION.value ->
                openChaynsLocation(BeaconAction.parseAction(action, ChaynsLocation::class.java))
            BeaconAction.Type.CC_ACTION.value ->
                BeaconAction.parseAction(action, CCAction::class.java)?.executeCC()
            BeaconAction.Type.LOCAL_PUSH.value -> showLocalPush(action, beaconId)
            BeaconAction.Type.REQUEST_URL.value -> openUrl(action)
            else -> Log.v(TAG, "no action for beacon $beaconId")
        }
    }

    /**
     * Shows the action's "title"/"message" as a notification, once while the beacon stays found.
     */
    private fun showLocalPush(action: JsonElement?, beaconId: String?) {
        // No notification is shown while LocalPushManager still holds the beacon as found. A null
        // beaconId finds no entry in the map, so it never blocks here.
        if (LocalPushManager.getInstance().isBeaconFound(beaconId)) {
            return
        }
        val context = SlitteApp.appContext ?: return
        val json = action?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        // A missing or JSON-null message ends the method, whereas a missing title falls back to
        // the app name below.
        val message = json.get("message")?.takeIf { !it.isJsonNull }?.asString ?: return
        NotificationChannelManager.getInstance().checkAndUpdateNotificationChannels()
        val notification = NotificationCompat.Builder(context, NotificationChannelManager.CHANNEL_PUSH)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(json.get("title")?.takeIf { !it.isJsonNull }?.asString ?: context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // The notification id is the hash of the beacon id, or of the message when there is no
        // beacon id. A later push for the same beacon therefore replaces its earlier notification
        // instead of adding a second one.
        NotificationManagerCompat.from(context).notify((beaconId ?: message).hashCode(), notification)
    }

    /**
     * Opens the action's "url" in the browser.
     */
    private fun openUrl(action: JsonElement?) {
        val json = action?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val url = json.get("url")?.takeIf { !it.isJsonNull }?.asString ?: return
        val context = SlitteActivity.instance ?: SlitteApp.appContext ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The running activity is preferred and the application context is the fallback. NEW_TASK
        // lets startActivity work from the application context too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Opens the site in the app the way a chayns link does (chayns protocol "selectlocation").
     */
    @JvmStatic
    fun openChaynsLocation(location: ChaynsLocation?) {
        val siteId = location?.siteId ?: return
        val context = SlitteActivity.instance ?: SlitteApp.appContext ?: return
        val uri = Uri.Builder().scheme("chayns").authority("selectlocation")
            .appendQueryParameter("siteId", siteId)
        location.tappId?.let { uri.appendQueryParameter("tappId", it.toString()) }
        location.url?.let { uri.appendQueryParameter("targetUri", it) }
        val intent = Intent(context, SlitteActivity::class.java)
        // The intent is addressed to SlitteActivity itself with the custom action. SINGLE_TOP
        // hands it to an instance already on top instead of stacking a second one.
        intent.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
        intent.data = uri.build()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }
}
