/*
 * Builds one JSON object in the constructor from the app context, the site id, the optional tab
 * and the login manager's web token. toString serializes that object, so later changes to the tab
 * or the login don't show in an existing instance. The static factory only calls the constructor.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * What a page learns about the app, the user and the shown tapp; [toString] gives its JSON.
 */
class GlobalInformation(tab: Tab?) {

    private val json = JsonObject()

    init {
        val context = SlitteApp.appContext
        val appInfo = JsonObject()
        // Without an app context the location id and version are left out, while the site id is
        // always added.
        if (context != null) {
            appInfo.addProperty("LocationID", context.resources.getInteger(R.integer.locationid))
            appInfo.addProperty("Version", StaticMethods.getVersionCode(context))
        }
        appInfo.addProperty("SiteID", SlitteApp.siteID)
        // With no tab, TappSelected is left out of AppInfo altogether.
        if (tab != null) {
            val tapp = JsonObject()
            tapp.addProperty("Id", tab.tappID)
            tapp.addProperty("ShowName", tab.text)
            tapp.addProperty("InternalName", tab.name)
            tapp.addProperty("Url", tab.url)
            appInfo.add("TappSelected", tapp)
        }
        json.add("AppInfo", appInfo)
        val user = JsonObject()
        // The token is null when LoginManager has no instance or holds no token.
        user.addProperty("TobitAccessToken", LoginManager.instance?.webToken)
        json.add("AppUser", user)
    }

    override fun toString(): String = Gson().toJson(json)

    companion object {
        @JvmStatic
        fun getGlobalInformation(tab: Tab?): GlobalInformation = GlobalInformation(tab)
    }
}
