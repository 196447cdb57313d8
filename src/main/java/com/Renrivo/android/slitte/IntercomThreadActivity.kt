/*
 * Hosts an intercom thread page in a web fragment. onCreate reads the page URL from the intercom
 * bundle, or finishes at once when there is none. onNewIntent passes later bundles to setBundle,
 * which loads a different URL into the existing web view. The companion keeps the last created
 * instance for getInstance, and isShown follows onResume and onPause. Leaving, either by back with
 * no page history or by the up arrow, brings SlitteActivity forward and finishes this activity.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.Renrivo.android.slitte.data.model.Tab

/**
 * Shows one intercom thread (the page VIEW_URL of the bundle INTERCOM_BUNDLE) over the app. At
 * most one exists; a new thread bundle replaces the page. Back returns to the app with the
 * thread slide animation.
 */
class IntercomThreadActivity : BaseFragmentWebActivity() {

    /** True while the activity is in front. */
    var isShown = false
        private set

    private var bundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the URL check, so an activity that finishes at once is still the instance
        // until its onDestroy.
        instance = this
        val threadBundle = intent.getBundleExtra(INTERCOM_BUNDLE)
        val url = threadBundle?.getString(VIEW_URL)
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        bundle = threadBundle
        val tab = Tab()
        tab.url = url
        tab.text = getString(R.string.location_name)
        tab.isLoadOnFirstShow = true
        showUrlFragment(tab)
        supportActionBar?.title = tab.text ?: ""
        setActionBarColor()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getBundleExtra(INTERCOM_BUNDLE)?.let { setBundle(it) }
    }

    /** Shows the thread of [bundle] (its VIEW_URL) instead of the current one. */
    fun setBundle(bundle: Bundle) {
        val url = bundle.getString(VIEW_URL)
        // When there is no URL, or the URL matches the current bundle's, nothing reloads and the
        // old bundle is kept.
        if (url.isNullOrEmpty() || url == this.bundle?.getString(VIEW_URL)) return
        this.bundle = bundle
        // Without the fragment the new bundle is stored, but no page is loaded.
        if (hasUrlFragment) {
            m_urlFragment.webView?.loadUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        isShown = true
    }

    override fun onPause() {
        isShown = false
        super.onPause()
    }

    override fun onDestroy() {
        // Identity check, so that a newer instance created before this one is destroyed is not
        // cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        val webView = if (hasUrlFragment) m_urlFragment.webView else null
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        backToApp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            backToApp()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun backToApp() {
        val intent = Intent(this, SlitteActivity::class.java)
        // REORDER_TO_FRONT brings an existing SlitteActivity forward instead of starting another
        // one; the extra marks the return as coming from threads.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("RESUME_FROM_THREADS", true)
        startActivity(intent)
        finish()
        // Called after finish so that the slide animation replaces the default closing transition.
        overridePendingTransition(R.anim.thread_slide_in_from_left, R.anim.thread_slide_out_to_right)
    }

    companion object {
        /** Bundle key of the thread's id. */
        const val VIEW_ID = "VIEW_ID"
        /** Intent extra with the thread's bundle. */
        const val INTERCOM_BUNDLE = "INTERCOM_BUNDLE"
        private const val VIEW_URL = "VIEW_URL"

        private var instance: IntercomThreadActivity? = null

        @JvmStatic
        fun getInstance(): IntercomThreadActivity? = instance
    }
}
