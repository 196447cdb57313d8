/*
 * Subclasses call showUrlFragment to inflate the base layout and add a NewURLFragment carrying the
 * tab. After that, back presses and activity results are routed to that fragment. Every access
 * goes through hasUrlFragment, because m_urlFragment is lateinit and unset until showUrlFragment
 * runs.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * Base of the activities that show one web page (a tapp page) in a [NewURLFragment]: the login
 * dialog, the exclusive tapps, intercom threads and plain web pages.
 */
open class BaseFragmentWebActivity : BaseFragmentActivity() {

    /** The fragment with the page; set by the subclass in onCreate. */
    lateinit var m_urlFragment: NewURLFragment

    /** True once [m_urlFragment] is set. */
    protected val hasUrlFragment: Boolean
        get() = this::m_urlFragment.isInitialized

    /**
     * Shows [tab]'s page in the activity's base layout. [extras] are more arguments for the
     * fragment (the TAB_WITHOUT_... switches).
     */
    protected fun showUrlFragment(tab: Tab, extras: Bundle? = null) {
        setContentView(R.layout.base_activity)
        val bundle = Bundle()
        // The same two argument keys that ExclusiveActivity puts for its NewURLFragment.
        bundle.putParcelable("TAB_ARGS_PARCEL", tab)
        bundle.putBoolean("SHOWFRAGMENT", true)
        // Extras are put last, so an extra with the same key overrides TAB_ARGS_PARCEL or
        // SHOWFRAGMENT.
        extras?.let { bundle.putAll(it) }
        val fragment = NewURLFragment()
        fragment.arguments = bundle
        m_urlFragment = fragment
        // The commit is asynchronous, so the fragment may not be added yet when this returns.
        // onActivityResult checks isAdded before forwarding.
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, fragment).commit()
    }

    /** Back steps back in the page first, and leaves the activity only on its first page. */
    override fun onBackPressed() {
        // Before showUrlFragment, or while the fragment has no web view, back goes straight to the
        // default handling.
        val webView = if (hasUrlFragment) m_urlFragment.webView else null
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    /** File chooser and login results reach the page's fragment too. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded only when the fragment exists and is attached; the activity's own handling
        // runs first in any case.
        if (hasUrlFragment && m_urlFragment.isAdded) {
            @Suppress("DEPRECATION")
            m_urlFragment.onActivityResult(requestCode, resultCode, data)
        }
    }
}
