/*
 * Keeps one process-wide, in-memory list of cached BLE lock entries, at most one per lock and
 * user, and mirrors it as JSON in private shared preferences. The stored list is read lazily,
 * once, on the first lookup or prune, and the whole list is written back after each change.
 * Callers add or update entries, stamp reference times, fetch non-expired entries for actions that
 * allow caching, and prune expired ones. Every access to the list goes through one monitor, and
 * the companion supplies the singleton and a default expiry 60 minutes ahead of the TimeManager
 * UTC time.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import android.content.Context

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.manager.TimeManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log

class ChaynsBleLockCachingFactory private constructor() {

    /**
     * This is set in the finally block of loadEntriesFromSp, so even a failed or empty read counts
     * as loaded and the preferences are never read twice.
     */
    private var entriesLoadedFromSharedPreferences = false
    private val gson = Gson()
    private val sp_savedBleLockEntries = "bleLocks_sp"
    private val key_savedBleLockEntries = "bleLocks_key"

    /**
     * getExistingEntry locks this monitor again while public callers already hold it, which works
     * because JVM monitors are reentrant.
     */
    private val syncCachedEntries = Any()
    private var cachedEntries = ArrayList<BleLockCachedEntry>()

    fun addOrUpdateEntry(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                //There may only be one entry for the same lock and user, otherwise it might be unclear to which lock or user the reference time might belong.
                val existingEntry = getExistingEntry(entry.lockAction)
                if (existingEntry != null) {
                    // The match is changed in place and keeps its position, so the list never gets
                    // a second entry for the same lock and user.
                    existingEntry.updateProps(entry)
                } else {
                    cachedEntries.add(entry)
                }

                // The whole list is serialized and committed on each call, not only the changed
                // entry.
                saveEntriesToSp(cachedEntries)
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to addOrUpdateEntry")
        }
    }

    /**
     * Write the current time to the reference time prop of the given entry.
     */
    fun updateReferenceTime(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(entry.lockAction)
                // When nothing matches, no entry changes, but the list is still saved.
                existingEntry?.updateReferenceTime()

                saveEntriesToSp(cachedEntries)
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to updateReferenceTime")
        }
    }

    /**
     * Remove all expired entries and save the adjusted entries list to shared preferences if any entry was removed.
     */
    fun removeExpiredEntries(): Boolean {
        try {
            synchronized(syncCachedEntries) {
                var hasRemoved = false

                // This load is needed here because the loop below reads cachedEntries directly
                // rather than through getExistingEntry.
                loadCachedEntriesFromSpIfNecessary()
                // The loop walks backwards so removeAt never shifts an index not yet visited; with
                // three entries where indices 1 and 2 expire, it removes 2 and then 1, leaving 0.
                for (i in cachedEntries.lastIndex downTo 0) {
                    if (cachedEntries[i].isExpired()) {
                        cachedEntries.removeAt(i)
                        hasRemoved = true
                    }
                }

                if (hasRemoved) {
                    saveEntriesToSp(cachedEntries)
                }

                return hasRemoved
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to removeExpiredEntries")
            // A failure returns the same result as a prune that removed nothing.
            return false
        }
    }

    /**
     * Returns the cached entry for the given lock action if it exists and is not expired.
     * Otherwise, returns null.
     */
    fun getValidCachedEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        try {
            //Only lock actions which are allowed to use cached entries may use them.
            //The user ID may be null in the BleLockActionBundle, in which case no cached entry is used.
            if (!lockAction.useCacheEntryIsAllowed() || lockAction.tobitUserId == null) {
                return null
            }

            synchronized(syncCachedEntries) {
                val cachedEntry = getExistingEntry(lockAction) ?: return null

                if (cachedEntry.isExpired()) {
                    return null
                }

                return cachedEntry
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to getValidCachedEntry")
        }

        return null
    }

    private fun getExistingEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        synchronized(syncCachedEntries) {
            loadCachedEntriesFromSpIfNecessary()

            // An entry matches only if both refersToSameLock, by lock ID and name, and
            // refersToSameUser hold; find returns the first match.
            return cachedEntries.find { cached -> cached.lockAction.refersToSameLock(lockAction.lockId, lockAction.lockName) && cached.lockAction.refersToSameUser(lockAction.tobitUserId) }
        }
    }

    private fun loadCachedEntriesFromSpIfNecessary() {
        if (entriesLoadedFromSharedPreferences) {
            return
        }

        try {
            val entries = loadEntriesFromSp()
            // A missing or empty stored list leaves the current in-memory list in place.
            if (entries != null && entries.size > 0) {
                cachedEntries = entries
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to loadCachedEntriesFromSpIfNecessary")
        }
    }

    private fun loadEntriesFromSp(): ArrayList<BleLockCachedEntry>? {
        try {
            val sp = SlitteApp.appContext!!.getSharedPreferences(sp_savedBleLockEntries, Context.MODE_PRIVATE)
            val entriesJson = sp.getString(key_savedBleLockEntries, null) ?: return null

            val typeOfT = object : TypeToken<ArrayList<BleLockCachedEntry>>() {}.type
            // An empty stored string is treated the same as no stored value.
            if (entriesJson.isEmpty()) {
                return null
            }

            // The TypeToken gives Gson the full generic type, so the list elements are built as
            // BleLockCachedEntry objects.
            return (gson.fromJson(entriesJson, typeOfT) as ArrayList<BleLockCachedEntry>)
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to loadEntriesFromSp")
            return null
        } finally {
            entriesLoadedFromSharedPreferences = true
        }
    }

    private fun saveEntriesToSp(entries: ArrayList<BleLockCachedEntry>): Boolean {
        try {
            val sp = SlitteApp.appContext!!.getSharedPreferences(sp_savedBleLockEntries, Context.MODE_PRIVATE)
            val spEditor = sp.edit()

            val entriesJson = gson.toJson(entries)
            spEditor.putString(key_savedBleLockEntries, entriesJson)
            // commit writes synchronously and reports success, but the public callers ignore this
            // result.
            return spEditor.commit()
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to getValidCachedEntry")
            return false
        }
    }

    companion object {
        private val TAG = ChaynsBleLockCachingFactory::class.java.simpleName
        private const val defaultCachingTimeMinutes = 60
        private val syncInstance = Any()
        private var instance: ChaynsBleLockCachingFactory? = null

        fun getInstance(): ChaynsBleLockCachingFactory {
            synchronized(syncInstance) {
                // The instance is created on the first call under syncInstance, and later calls
                // return that same object.
                return instance ?: ChaynsBleLockCachingFactory().also { instance = it }
            }
        }

        fun getCurrentUtcTimeS(): Long {
            return TimeManager.getInstance().getUTCTime()
        }

        fun getDefaultExpireTimestamp(): Long {
            // The method adds 60 * 60 = 3600 to the current time, so a current value of 1000 gives
            // 4600.
            return (getCurrentUtcTimeS() + (defaultCachingTimeMinutes * 60))
        }
    }
}
