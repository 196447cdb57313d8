/*
 * Keeps a process-wide list of per-site push entries. The list is loaded from a JSON preference
 * when the singleton is first built, and the whole list is written back as JSON after each change.
 * Entries arrive in bulk from the server through setMyChaynsPushDatas, or one at a time through
 * addMyChaynsPushContents, which also sends the entry with a PUT and reports the outcome through a
 * callback. Methods that touch the list synchronize on the instance; the network call runs outside
 * that lock.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Holds the user's myChayns push entries, one per site (whether pushes of that site are on, and
 * the site's colour), kept in the preference PREF_SETTINGS_MYCHAYNS_PUSH.
 */
class MyChaynsPushManager private constructor() {

    private val gson = Gson()
    private val pushDatas = ArrayList<MyChaynsPushData>()

    init {
        // A missing preference skips loading. Unreadable JSON leaves the list empty until the next
        // save overwrites it.
        Preferences.getPreference(SlitteApp.appContext, PREF_KEY, null as String?)?.let {
            try {
                // The TypeToken keeps the element type, which a plain ArrayList class would lose,
                // so Gson builds MyChaynsPushData objects rather than maps.
                pushDatas.addAll(gson.fromJson<ArrayList<MyChaynsPushData>>(it, object : TypeToken<ArrayList<MyChaynsPushData>>() {}.type))
            } catch (e: Exception) {
                Log.w(TAG, e, "stored myChayns push data unreadable")
            }
        }
    }

    /**
     * Returns the first entry with an equal site id; a null siteId matches an entry whose siteId
     * is also null.
     */
    @Synchronized
    fun getMyChaynsPushData(siteId: String?): MyChaynsPushData? = pushDatas.firstOrNull { it.siteId == siteId }

    /**
     * Not marked synchronized itself, but the lookup it calls is.
     */
    fun isMyChaynsPushExist(siteId: String?): Boolean = getMyChaynsPushData(siteId) != null

    /** Replaces the entries with the ones loaded from the server (SlitteDataService). */
    @Synchronized
    fun setMyChaynsPushDatas(datas: List<MyChaynsPushData>) {
        pushDatas.clear()
        pushDatas.addAll(datas)
        save()
    }

    /**
     * Adds (or replaces) the entry of its site, stores it and sends it to the server; the callback
     * gets whether the server took it.
     */
    fun addMyChaynsPushContents(data: MyChaynsPushData, callback: IValueCallback<Boolean>?) {
        synchronized(this) {
            // Removing by site id first keeps at most one entry per site. Example: adding site A
            // twice leaves a single entry, the later one, at the end of the list.
            pushDatas.removeAll { it.siteId == data.siteId }
            pushDatas.add(data)
            save()
        }
        val token = LoginManager.instance?.webToken
        val context = SlitteApp.appContext
        // The entry is already stored locally, so a missing token or context only skips the
        // request and the callback gets false.
        if (token == null || context == null) {
            callback?.callback(false)
            return
        }
        val request = Request.Builder()
            .url("https://service.example/v0.5/" + context.resources.getInteger(R.integer.locationid) + "/User/MyChaynsPush")
            .header("User-Agent", SlitteApp.getUserAgent(false))
            .header("Authorization", "Bearer $token")
            .put(RequestBody.create(MediaType.parse("application/json"), gson.toJson(data)))
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "sending myChayns push entry failed")
                callback?.callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so closing the response here releases the connection.
                // The callback runs on an OkHttp thread.
                response.close()
                callback?.callback(response.isSuccessful)
            }
        })
    }

    /** Forgets every entry (on logout). */
    @Synchronized
    fun clearChaynsPushDatas() {
        pushDatas.clear()
        // Removes the stored preference instead of saving an empty list.
        Preferences.removePreference(SlitteApp.appContext!!, PREF_KEY)
    }

    /**
     * Every caller holds the instance lock, so the list cannot change while it is serialised.
     */
    private fun save() {
        Preferences.setPreference(SlitteApp.appContext, PREF_KEY, gson.toJson(pushDatas))
    }

    companion object {
        private const val TAG = "MyChaynsPushManager"
        private const val PREF_KEY = "PREF_SETTINGS_MYCHAYNS_PUSH"
        private var INSTANCE: MyChaynsPushManager? = null

        @JvmStatic
        @Synchronized
        fun getINSTANCE(): MyChaynsPushManager {
            if (INSTANCE == null) {
                INSTANCE = MyChaynsPushManager()
            }
            return INSTANCE!!
        }
    }
}
