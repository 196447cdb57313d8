/*
 * Rebuilds the bottom navigation menu on each run. It clears the menu, then adds one item per tab
 * in list order, using the position as the order and the tappID as the item id. Base64 and URL
 * icons are handed to the activity by position. A Font Awesome name is drawn here, straight away.
 * Padding and badges are redone last, because the items were replaced.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import android.webkit.URLUtil
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify

/**
 * Fills the bottom navigation menu (location app) with the activity's bottomTabs: one item per
 * tab, its id in titleCondensed, its icon from Base64 data, an icon URL or the Font Awesome
 * name, in the given icon style.
 */
internal class SetBottomNavigationItems(private val activity: SlitteActivity, private val iconStyle: SetBottomTappsCall.IconStyle?) : Runnable {
    override fun run() {
        val menu = activity.bottomNavigationView?.menu ?: return
        // The menu is cleared before the tabs are checked, so null bottomTabs leaves an empty
        // menu.
        menu.clear()
        // A null iconStyle passes a null style on to iconAsBitmap.
        val style = if (iconStyle != null) Iconify.FAIconStyle.fromInt(iconStyle.value) else null
        val tabs = activity.bottomTabs ?: return
        for ((position, tab) in tabs.withIndex()) {
            // Example: a tab with tappID 5 and subTapp 9 gets item id 5 but titleCondensed "9".
            val item = menu.add(0, tab.tappID, position, tab.text)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            // Id lookups read titleCondensed; a sub-tapp's id stands for its tab.
            item.titleCondensed = (if (tab.subTapp != null) tab.subTapp.tappID else tab.tappID).toString()
            // iconBase64 wins when present; otherwise icon is also tried as Base64 data.
            val itemBase64 = if (tab.iconBase64 != null) tab.iconBase64 else tab.icon
            // Same icon source order as replaceLastBottomTab: Base64, URL, Font Awesome name.
            if (StaticMethods.isBase64(itemBase64)) {
                activity.setBottomMenuItemBase64(itemBase64, position)
            } else if (URLUtil.isValidUrl(tab.iconUrl)) {
                activity.setBottomMenuItemUrl(tab.iconUrl, position)
            } else if (tab.icon != null) {
                item.icon = BitmapDrawable(activity.resources, activity.iconAsBitmap(tab.icon, false, false, style))
            }
        }
        activity.adjustBottomTabsPadding()
        activity.setBottomTabBadges()
    }
}
