/*
 * On each check, decides whether to empty the cache folder. It clears when the stored version code
 * differs from the running one, or when the folder's total size exceeds 100 MiB. After clearing it
 * records the current version, so later checks clear again only on size. Reached through the
 * lazily created singleton from getINSTANCE.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.utilities.logger.Log
import java.io.File

/**
 * Keeps the app's cache small: after an app update, or once it grows beyond MAX_CACHE_BYTES,
 * the cache folder is emptied (the pages then load their files again).
 */
class AppCacheManager private constructor() {

    /** Checks the cache; runs on a background thread (SlitteActivity's TabsChangedTask). */
    fun checkCache() {
        val context: Context = SlitteApp.appContext ?: return
        val version = StaticMethods.getVersionCode(context).toString()
        val cacheDir = context.cacheDir ?: return
        // No stored version, as on the first run, counts as an update and clears the cache.
        val updated = Preferences.getPreference(context, PREF_CACHE_VERSION, null as String?) != version
        val size = sizeOf(cacheDir)
        // 120 MB of files exceeds the limit of 104,857,600 bytes and is cleared even without an
        // update.
        if (updated || size > MAX_CACHE_BYTES) {
            Log.i(TAG, "clearing cache of $size bytes, app updated: $updated")
            // Only the folder's contents are deleted; the folder itself stays.
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            Preferences.setPreference(context, PREF_CACHE_VERSION, version)
        }
    }

    /**
     * Adds up file sizes recursively. A folder that cannot be listed counts as 0.
     */
    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    companion object {
        private const val TAG = "AppCacheManager"
        private const val PREF_CACHE_VERSION = "PREF_APP_CACHE_VERSION"
        private const val MAX_CACHE_BYTES = 100L * 1024 * 1024
        private var INSTANCE: AppCacheManager? = null

        // Synchronized so two threads cannot each create an instance.
        @JvmStatic
        @Synchronized
        fun getINSTANCE(): AppCacheManager {
            if (INSTANCE == null) {
                INSTANCE = AppCacheManager()
            }
            return INSTANCE!!
        }
    }
}
