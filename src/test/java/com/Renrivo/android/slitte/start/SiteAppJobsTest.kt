package com.Renrivo.android.slitte.start

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A site's own app (a build with another locationid, README: -Dlocationid=1214): the left drawer's footer, the bottom
 * bar its page sets.
 * In the chayns app's build these return at once.
 */
@RunWith(RobolectricTestRunner::class)
class SiteAppJobsTest {

    @After
    fun forget() = StoredLogin.forget()

    @Test
    fun drawerFooterOpensTheSettingsAndOffersLogoutOnlyToAUser() {
        if (SlitteApp.isChaynsApp) return
        var activity = StartHost.launch()
        var footer = ReflectionHelpers.getField<View>(activity, "footer")
        assertEquals(View.GONE, footer.findViewById<TextView>(R.id.tvLogin).visibility)
        footer.findViewById<TextView>(R.id.tvSettings).performClick()
        assertEquals(SlittePreferenceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // the user logged in: the next start's footer offers the logout
        StoredLogin.set()
        StartHost.controller.pause().stop().destroy()
        activity = StartHost.launch(newProcess = false)
        footer = ReflectionHelpers.getField(activity, "footer")
        assertEquals(View.VISIBLE, footer.findViewById<TextView>(R.id.tvLogin).visibility)
    }

    @Test
    fun bottomTappsThePageSetsShowTheirBarWhoseTapSelectsATappAndWhichComesBackAfterARestart() {
        if (SlitteApp.isChaynsApp) return
        var activity = StartHost.launch()
        fun setBottomTapps(tapps: String, iconStyle: String = ""","iconStyle":"SOLID"""") {
            val page = StartHost.currentWebView(activity)!!
            (shadowOf(page).getJavascriptInterface("chaynsLocationCalls") as CallsInterface).chaynsCall(
                    """{"action":"setBottomTapps","value":{"tapps":[$tapps],"selectedTapp":310002$iconStyle}}""")
            StartHost.settle()
        }
        fun titles() = activity.bottomNavigationView!!.menu.let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }
        setBottomTapps("""{"tappId":310001,"name":"Willkommen"},{"tappId":310002,"name":"Speisekarte"},{"tappId":310003,"name":"Reservieren"}""")
        assertEquals(listOf("Willkommen", "Speisekarte", "Reservieren"), titles())
        assertEquals(310002, TabManager.getINSTANCE().currentTappId)
        // a tap on the third item selects it, and the site's page shows its tapp
        val bar = activity.bottomNavigationView!!
        (bar.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        assertTrue(bar.menu.getItem(2).isChecked)
        val page = StartHost.currentWebView(activity)!!
        assertTrue(shadowOf(page).lastEvaluatedJavascript.startsWith("window.chayns.selectTapp({\"id\":310003}"))
        // the next start shows the bar again
        StartHost.controller.pause().stop().destroy()
        activity = StartHost.launch()
        assertEquals(listOf("Willkommen", "Speisekarte", "Reservieren"), titles())
        // a call with no tapps empties the bar (the tapp it names is still selected), and the next start has none to show
        setBottomTapps("")
        assertEquals(emptyList<String>(), titles())
        assertEquals(310002, TabManager.getINSTANCE().currentTappId)
        StartHost.controller.pause().stop().destroy()
        activity = StartHost.launch()
        assertEquals(emptyList<String>(), titles())
        // tapps set without an icon style come back after a restart as well
        setBottomTapps("""{"tappId":310001,"name":"Willkommen"}""", iconStyle = "")
        StartHost.controller.pause().stop().destroy()
        activity = StartHost.launch()
        assertEquals(listOf("Willkommen"), titles())
    }
}
