package com.Renrivo.android.helpers

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp

/**
 * The app's launcher shortcuts.
 */
object ShortcutBuilder {

    private const val SHORTCUT_SCAN_QR = "scan_qr"

    /**
     * Sets the launcher shortcut that opens the app with the QR scanner (a selecttapp link with
     * tappAction=scan_qr, as SlitteActivity handles it).
     */
    @JvmStatic
    fun createAppFlag() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        val context = SlitteApp.appContext ?: return
        val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return
        val intent = Intent("INTENT_ACTION_CHAYNS_PROTOCOL", Uri.parse("chayns://selecttapp?tappAction=scan_qr"))
            .setComponent(ComponentName(context, SlitteActivity::class.java))
        val shortcut = ShortcutInfo.Builder(context, SHORTCUT_SCAN_QR)
            .setShortLabel(context.getString(R.string.pref_auto_scan_title))
            .setIcon(Icon.createWithResource(context, R.drawable.qr_scanner_logo))
            .setIntent(intent)
            .build()
        try {
            shortcutManager.dynamicShortcuts = listOf(shortcut)
        } catch (e: IllegalStateException) {
            // The launcher refuses shortcut updates while the app is rate limited.
        }
    }
}
