package com.Renrivo.android.slitte.start

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The chayns app's tapp navigation: a logged-in start, the bottom bar, the more view, the header. */
@RunWith(RobolectricTestRunner::class)
class TappNavigationJobsTest {

    @After
    fun forget() = StoredLogin.forget()

    /** The app started once (the site's tapps stored), the user logged in, the app started again. */
    private fun loggedInRestart() = StartHost.launch().let {
        StoredLogin.set()
        StartHost.controller.pause().stop().destroy()
        StartHost.launch(newProcess = false)
    }

    @Test
    fun aLoggedInStartKeepsTheLoginAndShowsTheBar() {
        if (!SlitteApp.isChaynsApp) return
        val activity = loggedInRestart()
        // the site has no Facebook connect: that must not log the user out
        assertTrue(LoginManager.instance!!.isLoggedIn)
        assertTrue(activity.customBottomNavigationView!!.bottomTabs.any { it.tappID == 250359 })
    }

    @Test
    fun bottomBarSelectsATappWithItsHeaderAndASecondTapReloadsIt() {
        if (!SlitteApp.isChaynsApp) return
        val activity = loggedInRestart()
        val item = activity.customBottomNavigationView!!.getMenuItemByTabId(250359)!!
        item.performClick()
        StartHost.settle()
        assertEquals(250359, TabManager.getINSTANCE().currentTappId)
        assertEquals("Neuigkeiten", activity.findViewById<TextView>(R.id.tvHeader).text.toString())
        val page = StartHost.currentWebView(activity)!!
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null)
        item.performClick()
        StartHost.settle()
        assertTrue(shadowOf(page).lastLoadedUrl!!.startsWith(TabManager.getINSTANCE().getTapp(250359).url!!))
    }

    @Test
    fun moreViewOpensFromTheBarAndSelectsItsTapp() {
        if (!SlitteApp.isChaynsApp) return
        val activity = loggedInRestart()
        // built with the bar, shown by its "more" entry only
        assertNotEquals(View.VISIBLE, activity.moreBottomTabs!!.visibility)
        activity.customBottomNavigationView!!.moreItem.performClick()
        val more = activity.moreBottomTabs!!
        assertEquals(View.VISIBLE, more.visibility)
        val position = more.moreTabsList.indexOfFirst { TabManager.getINSTANCE().getTapp(it.tappID) != null }
        val tapp = more.moreTabsList[position].tappID
        val list = (0 until more.childCount).map { more.getChildAt(it) }.filterIsInstance<ListView>().first()
        list.performItemClick(null, position, 0)
        StartHost.settle()
        assertEquals(tapp, TabManager.getINSTANCE().currentTappId)
        assertNotEquals(View.VISIBLE, more.visibility)
    }

    @Test
    @Config(qualifiers = "w200dp")
    fun moreItemBadgeAddsUpTheNumberBadgesOfTheMoreViewTapps() {
        if (!SlitteApp.isChaynsApp) return
        val activity = loggedInRestart()
        // two items fit: the more view lists 250357, 250359, 394940 and the settings, and the first counts for no badge.
        // A badge as the data service loads it (SlitteDataService.loadSuffixes), shown when the bar is drawn again (a turn)
        fun turnWithBadge(text: String): TextView {
            TabManager.getINSTANCE().getTapp(394940).suffix = Tab.Suffix(1, text)
            StartHost.controller.configurationChange()
            StartHost.settle()
            return ReflectionHelpers.getField(activity.customBottomNavigationView!!.moreItem, "tvBadge")
        }
        assertEquals("3", turnWithBadge("3").text.toString())
        assertNotEquals(View.VISIBLE, turnWithBadge("neu").visibility)
    }
}
