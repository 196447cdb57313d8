/*
 * Reads the tapp from the intent and hosts it in a NewURLFragment. After a recreation it reuses
 * the fragment the system restored instead of adding a second one. A listener object is put on the
 * notification bus in onPause and taken off in onDestroy. While it is on the bus, a push reorders
 * this activity to the front if it has no focus.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe

/**
 * Shows one tapp (INTENT_EXTRA_TAPP) alone, full screen, without the app's navigation. A push
 * arriving while it is in the background brings it to front again.
 */
open class ExclusiveActivity : BaseFragmentActivity() {

    /** The fragment with the tapp's page; null when no tapp was given. */
    var m_urlFragment: NewURLFragment? = null

    /** The tapp shown. */
    var tab: Tab? = null
        private set

    /** Listens on the notification bus, where pushes arrive, while the activity is in the background. */
    val m_busEventListener: Any = object {
        @Subscribe
        fun onPushArrived(event: OnPushArrivedEvent) {
            // Skipped while finishing or while the window has focus, since the activity is already
            // in front then.
            if (!isFinishing && !hasWindowFocus()) {
                val intent = Intent(this@ExclusiveActivity, this@ExclusiveActivity.javaClass)
                // REORDER_TO_FRONT brings the existing instance forward instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        @Suppress("DEPRECATION")
        val exclusiveTab: Tab? = intent.getParcelableExtra(INTENT_EXTRA_TAPP)
        // Without the extra there is nothing to show, so the activity closes at once.
        if (exclusiveTab == null) {
            finish()
            return
        }
        tab = exclusiveTab
        // Set before the tab is put into the fragment's arguments below.
        exclusiveTab.isLoadOnFirstShow = true
        setContentView(R.layout.base_activity)
        // After a recreation the fragment manager already holds the earlier fragment, so adding
        // another would put two in the container.
        val restored = supportFragmentManager.findFragmentById(R.id.llFragmentContainer) as? NewURLFragment
        if (restored != null) {
            m_urlFragment = restored
            // The restored fragment keeps its own arguments; the tab read above only sets the tab
            // property.
            return
        }
        val bundle = Bundle()
        bundle.putParcelable("TAB_ARGS_PARCEL", exclusiveTab)
        bundle.putBoolean("SHOWFRAGMENT", true)
        val fragment = NewURLFragment()
        fragment.arguments = bundle
        m_urlFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, fragment).commit()
    }

    /** Listens while in the background; KioskTappActivity takes the listener off the bus again on resume. */
    override fun onPause() {
        super.onPause()
        try {
            // Any exception from the bus is caught and printed, so pausing always completes.
            EventBus.getNotificationInstance().register(m_busEventListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Throws when the listener is not registered, e.g. after KioskTappActivity already
            // removed it; that case is ignored.
            EventBus.getNotificationInstance().unregister(m_busEventListener)
        } catch (e: Exception) {
            // not registered (anymore)
        }
        super.onDestroy()
    }

    companion object {
        const val INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP"
    }
}
