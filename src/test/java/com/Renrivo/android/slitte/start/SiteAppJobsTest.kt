package com.Renrivo.android.slitte.start

import android.view.View
import android.widget.TextView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A site's own app (a build with another locationid, README: -Dlocationid=1214): the left drawer's footer.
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
}
