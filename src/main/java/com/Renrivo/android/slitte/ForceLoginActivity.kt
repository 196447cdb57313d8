/*
 * Builds its screen in code: a centred column with the location name and a login button in the
 * current site colours. It registers itself on the main event bus only while resumed. A login
 * event, or finding someone already logged in on resume, finishes it.
 */
package com.Renrivo.android.slitte

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe

/**
 * Shown over the app while the site demands a login and nobody is logged in: its only way on is
 * the login button ([ForceLoginOnClickListener]); once logged in it closes. Back leaves the app.
 */
class ForceLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val density = resources.displayMetrics.density
        // 32 dp in pixels, e.g. density 2.0 gives 64 px. The same value is used as the gap above
        // the button.
        val padding = (32 * density).toInt()

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)
        layout.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)

        val title = TextView(this)
        title.text = getString(R.string.location_name)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        title.gravity = Gravity.CENTER
        title.setTextColor(ColorManager.getINSTANCE().bodyText)
        layout.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val loginButton = Button(this)
        loginButton.text = getString(R.string.force_login_button)
        loginButton.setTextColor(Color.WHITE)
        loginButton.setBackgroundColor(ColorManager.getINSTANCE().toolbar)
        // ForceLoginOnClickListener is passed as it stands; no listener is created per screen.
        loginButton.setOnClickListener(ForceLoginOnClickListener)
        val buttonParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        buttonParams.topMargin = padding
        layout.addView(loginButton, buttonParams)

        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        // A login that happened while the screen was hidden closes it here, because the event
        // could not reach it while it was unregistered.
        if (LoginManager.getInstance()?.isLoggedIn == true) {
            finish()
            return
        }
        // Registered only after the check, so an activity that is finishing never joins the bus.
        EventBus.getInstance().register(this)
    }

    override fun onPause() {
        try {
            // Throws if onResume finished early without registering; that case is ignored.
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            // not registered
        }
        super.onPause()
    }

    @Subscribe
    fun onLoggedInEvent(event: OnLoggedInEvent) {
        // The event may arrive off the UI thread, so finish is posted to it.
        runOnUiThread { finish() }
    }

    /** Without a login there is nothing to go back to: the app goes to the background. */
    override fun onBackPressed() {
        // Passing true moves the whole task back even when this is not its root activity.
        moveTaskToBack(true)
    }
}
