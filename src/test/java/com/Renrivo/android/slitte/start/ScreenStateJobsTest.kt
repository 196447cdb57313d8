/*
 * Robolectric tests of how the running main screen reacts to connectivity broadcasts, keyboard
 * events, a night-mode configuration change, a changed tapp list, the web views' user agent and
 * the admin mode. Each test starts through Site.startAtFirst, which returns an activity
 * controller, and moves time on with Site.settle and Site.after. Events are posted on the app's
 * EventBus, and the test then reads views or TabManager state. The @After method drops the session
 * that StoredLogin.set leaves behind.
 */
package com.Renrivo.android.slitte.start

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The main screen's state: offline header, keyboard, day/night, a change of the site's tapps. */
@RunWith(RobolectricTestRunner::class)
class ScreenStateJobsTest {

    /**
     * The getter asks the TabManager singleton on every access, so it gives the tapp selected at
     * that moment.
     */
    private val current get() = TabManager.getINSTANCE().currentTappId

    @After
    fun forget() = StoredLogin.forget()

    @Test
    fun offlineHeaderSlidesInWhenTheConnectionGoesAndOutWhenItComesBack() {
        val app = Site.startAtFirst(page = true)
        val activity = app.get()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val header = activity.findViewById<View>(R.id.headerContentError)
        // A null active network makes the shadow ConnectivityManager report offline. The
        // CONNECTIVITY_ACTION broadcast is then sent by hand after each change so the activity's
        // receiver hears of it.
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Site.settle()
        assertEquals(View.VISIBLE, header.visibility)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Site.settle()
        // The extra 400 ms lets the header's hiding run its course before GONE is checked.
        Site.after(400)
        assertEquals(View.GONE, header.visibility)
    }

    @Test
    fun openKeyboardHidesTheBottomBarAndTheScannerHandle() {
        val app = Site.startAtFirst()
        val bar = app.get().findViewById<View>(R.id.rlBottomNavigationViewContainer)
        val handle = app.get().findViewById<View>(R.id.fake_handle_container)
        // The asserts follow each post directly with no looper idling, so the bar and the handle
        // must change while post itself runs.
        EventBus.getInstance().post(OnShowKeyboardEvent(600, true))
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.GONE, handle.visibility)
        EventBus.getInstance().post(OnShowKeyboardEvent(0, false))
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(View.VISIBLE, handle.visibility)
    }

    @Test
    fun nightModeRecoloursTheBarsAndDayModeBack() {
        if (!SlitteApp.isChaynsApp) return
        StoredLogin.set()
        val app = Site.startAtFirst()
        val activity = app.get()
        val bar = activity.findViewById<View>(R.id.rlBottomNavigationView)
        // setQualifiers changes the configuration Robolectric reports, and configurationChange
        // delivers it to the activity. The 1 s wait comes before the border colour is compared
        // with the dark-mode resource.
        RuntimeEnvironment.setQualifiers("+night")
        app.configurationChange()
        Site.settle()
        Site.after(1000)
        assertEquals(ColorManager.MODE.DARK, activity.locationColorMode)
        assertEquals(ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_border_dark_mode), (bar.background as ColorDrawable).color)
        RuntimeEnvironment.setQualifiers("+notnight")
        app.configurationChange()
        Site.settle()
        Site.after(1000)
        assertEquals(ColorManager.MODE.LIGHT, activity.locationColorMode)
        assertEquals(ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_border_light_mode), (bar.background as ColorDrawable).color)
    }

    @Test
    fun changedTappsReloadTheTreeAndSelectTheNewFirstTapp() {
        Site.startAtFirst()
        // the server's tapps now start with another one (as the data service stores them, then posts the change)
        val group = TabGroup(1, "Allgemein")
        for (old in listOf(Site.NEARBY, Site.FIRST, Site.NEWS)) {
            group.tabs.add(TabManager.getINSTANCE().getTapp(old))
        }
        TabManager.getINSTANCE().setTabs(listOf(group), emptyList(), false)
        EventBus.getInstance().post(OnTabsChangedEvent(false, false))
        // Waits until both the static firstTappId and the selected tapp have moved to NEARBY.
        Site.until { SlitteActivity.firstTappId == Site.NEARBY && current == Site.NEARBY }
    }

    @Test
    fun pagesTellTheAppAndTheSiteInTheirUserAgent() {
        val app = Site.startAtFirst(page = true)
        // The site id is the two site_id string resources joined by a dash. The regex expects the
        // agent to end in "(App; <locationid>; <site_id1>-<site_id2>)" after a slash and a run of
        // digits.
        val siteId = app.get().getString(R.string.site_id1) + "-" + app.get().getString(R.string.site_id2)
        val locationId = app.get().resources.getInteger(R.integer.locationid)
        val agent = StartHost.currentWebView(app.get())!!.settings.userAgentString
        assertTrue(agent, agent.matches(Regex(".* chayns/\\d+ \\(App; $locationId; $siteId\\)")))
    }

    @Test
    fun adminModeSwitchesTheAdminGroupAndOutlivesARecreate() {
        // The stored session puts the user in group 1 with active false, so isInUACGroup(1, true)
        // can only become true through the admin toggle.
        StoredLogin.set("""[{"groupID":1,"groupName":"Admins","active":false}]""")
        val app = Site.startAtFirst()
        app.get().toggleMode(Globals.eUserModes.Admin)
        assertEquals(Globals.eUserModes.Admin, app.get().getUserMode())
        assertTrue(SlitteApp.isInUACGroup(1, true))
        // the mode is saved with the activity's state and restored
        app.recreate()
        assertEquals(Globals.eUserModes.Admin, app.get().getUserMode())
        app.get().toggleMode(Globals.eUserModes.User)
        assertEquals(Globals.eUserModes.User, app.get().getUserMode())
        assertFalse(SlitteApp.isInUACGroup(1, true))
    }
}
