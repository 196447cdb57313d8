package com.Renrivo.android.helpers

import android.content.Context
import android.content.Intent

/**
 * The count badge on the app's launcher icon.
 */
object BadgeUtils {

    /** Sets the launcher badge count to 0 (launchers that read the badge broadcast). */
    @JvmStatic
    fun clearBadge(context: Context?) {
        context ?: return
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", 0)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", launcher.className)
        context.sendBroadcast(intent)
    }
}
