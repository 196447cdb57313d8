/*
 * Handles each start intent on the IntentService worker thread, so requests run one after another
 * and may block on the network. onHandleIntent first acts on the two integer flags, then on the
 * named data type. Every load goes through get or send, and turns the JSON answer into state of
 * the settings, tab, push or myChayns managers before posting the matching bus event. Any
 * exception ends only the current intent, with a log entry.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * Loads the site's data from the server in the background, one request intent after the other:
 * settings, tapps, the user's push settings, tapp badges (suffixes) and the push registration.
 * Extras of a plain start intent: "SLITTE_SETTING" = 1 sends the changed push settings,
 * "GET_MYCHAYNS_PUSH" = 1 loads the user's myChayns push entries.
 */
class SlitteDataService : IntentService(TAG) {

    /**
     * One Gson and one OkHttp client serve all requests of this service instance. The client gives
     * up after 15 s connecting or 30 s reading, and that timeout is thrown into the catch of
     * onHandleIntent.
     */
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        try {
            // The two flags are checked before the data type. A plain start intent without
            // EXTRA_DATA_TYPE stops after them, at the return below.
            if (intent.getIntExtra("SLITTE_SETTING", 0) == 1) {
                sendPushSettings()
            }
            if (intent.getIntExtra("GET_MYCHAYNS_PUSH", 0) == 1) {
                loadMyChaynsPush()
            }
            val typeName = intent.getStringExtra(EXTRA_DATA_TYPE) ?: return
            // valueOf throws for a name that is not a constant of eDataTypes, and the catch below
            // turns that into a log entry.
            when (Globals.eDataTypes.valueOf(typeName)) {
                Globals.eDataTypes.All -> {
                    // All loads settings, then tabs, then the user. OnUpdateCompleteEvent is
                    // posted only if none of them threw, because an exception skips the post.
                    loadSettings()
                    loadTabs()
                    loadUser()
                    EventBus.getInstance().post(OnUpdateCompleteEvent())
                }
                Globals.eDataTypes.Tabs -> loadTabs()
                Globals.eDataTypes.Settings -> loadSettings()
                Globals.eDataTypes.User -> loadUser()
                Globals.eDataTypes.Suffixes -> loadSuffixes(intent.getIntExtra(EXTRA_DATA_VALUE, 0))
                Globals.eDataTypes.ADS -> loadAds()
                Globals.eDataTypes.PushRegistration -> registerPush()
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "data request failed")
        }
    }

    /** The body of a successful GET on the site's API, or null. */
    private fun get(path: String, authorized: Boolean = false): String? {
        // Every request carries the user agent and asks for JSON. The web token is added only when
        // the caller asks for authorization.
        val builder = Request.Builder().url(baseUrl() + path)
            .header("User-Agent", SlitteApp.getUserAgent(false))
            .header("Accept", "application/json")
        val token = LoginManager.instance?.webToken
        // Without a web token an authorized request is not sent at all, and null comes back.
        if (authorized) {
            if (token == null) {
                return null
            }
            builder.header("Authorization", "Bearer $token")
        }
        // A failed status or a missing body is logged and gives null, so callers treat it like no
        // data. A network error throws instead and ends the whole intent.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful || response.body() == null) {
                Log.w(TAG, "GET $path failed, code: " + response.code())
                return null
            }
            return response.body()!!.string()
        }
    }

    /**
     * Returns false without any request when no web token is held. Otherwise it returns whether
     * the server answered with a success status; the answer's body is never read.
     */
    private fun send(method: String, path: String, json: String): Boolean {
        val token = LoginManager.instance?.webToken ?: return false
        val request = Request.Builder().url(baseUrl() + path)
            .header("User-Agent", SlitteApp.getUserAgent(false))
            .header("Authorization", "Bearer $token")
            .method(method, RequestBody.create(MediaType.parse("application/json"), json))
            .build()
        client.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }

    private fun loadSettings() {
        get("/LocationSettings")?.let {
            // The design is read before and after the save. The event carries true only when
            // background colour or canvas opacity differs; a change to other design fields alone
            // gives false.
            val before = SettingsManager.getINSTANCE().locationSettings?.design
            SettingsManager.getINSTANCE().saveLocationSettingsResponse(gson.fromJson(it, LocationSettingsResponse::class.java))
            val after = SettingsManager.getINSTANCE().locationSettings?.design
            // a changed background (colour, canvas opacity) is redrawn by the main screen (SlitteActivity.onAppBackgroundUpdate)
            EventBus.getInstance().post(OnAppBackgroundUpdate(
                before?.backgroundColor != after?.backgroundColor || before?.canvasOpacity != after?.canvasOpacity))
        }
        get("/DeviceSettings")?.let {
            // The device settings are requested even when the location settings request gave null.
            SettingsManager.getINSTANCE().saveDeviceSettingsResponse(gson.fromJson(it, DeviceSettingsResponse::class.java))
        }
    }

    /**
     * Loads the site's tapps: {"titleImage": bool, "groups": [{"id", "name", "tapps": [tapp, ...]}]};
     * each tapp object carries tappId, name, url and its display fields.
     */
    private fun loadTabs() {
        // A logged-in user asks with the token first. If that gives null (no token or a failed
        // status), the anonymous request follows. If that fails too, the held tabs stay as they
        // are.
        val body = get("/Tapps", LoginManager.instance?.isLoggedIn == true) ?: get("/Tapps") ?: return
        val json = JsonParser.parseString(body).asJsonObject
        val groups = ArrayList<TabGroup>()
        val tapps = ArrayList<Tapp>()
        // A missing groups or tapps array counts as empty, so an answer without groups stores an
        // empty tab list.
        for (groupElement in json.getAsJsonArray("groups") ?: JsonArray()) {
            val groupJson = groupElement.asJsonObject
            // A group without a numeric id throws, which drops the whole load through the catch in
            // onHandleIntent. The name may be absent.
            val group = TabGroup(groupJson.get("id").asInt, groupJson.get("name")?.asString)
            for (tappElement in groupJson.getAsJsonArray("tapps") ?: JsonArray()) {
                val tappJson = tappElement.asJsonObject
                // Each tapp object is read twice: Gson maps it to the Tapp model, and toTab builds
                // the Tab kept in its group.
                tapps.add(gson.fromJson(tappJson, Tapp::class.java))
                group.tabs.add(toTab(tappJson))
            }
            groups.add(group)
        }
        // the event tells of changed tabs: a load equal to the held (or stored) tapps leaves the selection alone
        val changed = gson.toJson(groups) != gson.toJson(TabManager.getINSTANCE().tabGroups)
        // setTabs runs even for an unchanged list, so the titleImage flag (false when absent) is
        // always taken over.
        TabManager.getINSTANCE().setTabs(groups, tapps, json.get("titleImage")?.asBoolean ?: false)
        if (changed) EventBus.getInstance().post(OnTabsChangedEvent(false, false))
    }

    /**
     * Copies the tapp's fields into a Tab. Absent or JSON-null strings become null, and absent
     * booleans become false. The name fills both name and text. A nested subTapp object is
     * converted the same way, recursively.
     */
    private fun toTab(json: JsonObject): Tab {
        val tab = Tab()
        tab.tappID = json.get("tappId").asInt
        tab.name = json.string("name")
        tab.text = json.string("name")
        tab.url = json.string("url")
        tab.customUrl = json.string("customUrl")
        tab.icon = json.string("icon")
        tab.iconUrl = json.string("iconUrl")
        // takeIf keeps a JSON null from reaching asInt, so iconStyle stays null instead of
        // throwing.
        tab.iconStyle = json.get("iconStyle")?.takeIf { !it.isJsonNull }?.asInt
        tab.isInjectHeader = json.get("injectHeader")?.asBoolean ?: false
        tab.isSendAuthenticationHeader = json.get("sendAuthenticationHeader")?.asBoolean ?: false
        // the token goes only to an https page (ChaynsWebView.loadUrl reads isURLHTTPS); POSTed when loadPostURL
        tab.isURLHTTPS = tab.url?.startsWith("https://", ignoreCase = true) == true
        tab.isLoadPostURL = json.get("loadPostURL")?.asBoolean ?: false
        tab.isResourceCaching = json.get("resourceCaching")?.asBoolean ?: false
        tab.setLoadOnFirstShow(json.get("loadOnFirstShow")?.asBoolean ?: false)
        tab.isHideBackgroundIcon = json.get("hideBackgroundIcon")?.asBoolean ?: false
        tab.isChaynsIdTapp = json.get("chaynsIdTapp")?.asBoolean ?: false
        json.getAsJsonObject("subTapp")?.let { tab.subTapp = toTab(it) }
        return tab
    }

    /**
     * Gives null both for an absent member and for a JSON null, where asString on a JSON null
     * would throw.
     */
    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun loadUser() {
        // the stored user (PREF_SAVED_USER), read by LoginManager.checkSmartClientStatus
        get("/User", true)?.let { Preferences.setPreference(this, "PREF_SAVED_USER", it) }
        // The push settings are requested even if the user request failed. Only a failed push
        // settings request ends the method without saving.
        val body = get("/User/PushSettings", true) ?: return
        val settings: ArrayList<PushSetting> = gson.fromJson(body, object : TypeToken<ArrayList<PushSetting>>() {}.type)
        SettingsManager.getINSTANCE().saveUserPushSettings(settings)
    }

    /**
     * Loads the badges of the tapps, [{"tappId", "type", "value"}], from the given tapp on (0: all).
     */
    private fun loadSuffixes(fromTappId: Int) {
        // With fromTappId 5 the path is /Suffixes?tappId=5; 0 or a negative id gives the plain
        // path.
        val body = get("/Suffixes" + if (fromTappId > 0) "?tappId=$fromTappId" else "", true) ?: return
        for (element in JsonParser.parseString(body).asJsonArray) {
            val suffix = element.asJsonObject
            // A suffix whose tapp getTapp does not find is skipped by the safe call. The value may
            // be null.
            TabManager.getINSTANCE().getTapp(suffix.get("tappId").asInt)?.suffix =
                Tab.Suffix(suffix.get("type").asInt, suffix.string("value"))
        }
        // The tabs-changed event follows every successful request, even when no suffix matched a
        // tapp.
        EventBus.getInstance().post(OnTabsChangedEvent(false, false))
    }

    /** The app shows no ads of its own; the setting is only logged. */
    private fun loadAds() {
        Log.d(TAG, "ads enabled: " + SettingsManager.getINSTANCE().isEnabledAds)
    }

    /**
     * Registers the device's push token for the logged-in person and remembers whether the
     * intercom app runs for the same person.
     */
    private fun registerPush() {
        val loginManager = LoginManager.instance ?: return
        if (!loginManager.isLoggedIn) {
            return
        }
        loginManager.registerDevicePushToken(true, loginManager.personID)
        // The same-person flag is stored only while a SlitteActivity instance exists. Otherwise
        // the value stored earlier stays.
        SlitteActivity.instance?.let {
            Preferences.setPreference(this, "PREF_INTERSOM_IS_SAME_USER", it.isSamePerson)
        }
    }

    private fun sendPushSettings() {
        val settings = SettingsManager.getINSTANCE().pushSettings ?: return
        // isPushSaved is set only on a successful PUT. A failed or token-less send leaves it
        // unchanged.
        if (send("PUT", "/User/PushSettings", gson.toJson(settings))) {
            SettingsManager.getINSTANCE().isPushSaved = true
        }
    }

    private fun loadMyChaynsPush() {
        val body = get("/User/MyChaynsPush", true) ?: return
        val entries: ArrayList<MyChaynsPushData> = gson.fromJson(body, object : TypeToken<ArrayList<MyChaynsPushData>>() {}.type)
        MyChaynsPushManager.getINSTANCE().setMyChaynsPushDatas(entries)
    }

    companion object {
        const val TAG = "SlitteDataService"
        private const val EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE"
        private const val EXTRA_DATA_VALUE = "EXTRA_DATA_VALUE"

        /** The site's API: https://service.example/v0.5/{locationId} */
        private fun baseUrl(): String =
            "https://service.example/v0.5/" + SlitteApp.appContext!!.resources.getInteger(R.integer.locationid)
    }

    /** Builds the intents that ask this service for one kind of data. */
    object DataIntentFactory {
        @JvmStatic
        @JvmOverloads
        fun createDataRequestIntent(type: Globals.eDataTypes, value: Int = 0): Intent {
            // The type is stored by name, which onHandleIntent turns back with valueOf. The value
            // always goes along but is read only for Suffixes.
            val intent = Intent(SlitteApp.appContext, SlitteDataService::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, type.name)
            intent.putExtra(EXTRA_DATA_VALUE, value)
            return intent
        }
    }
}
