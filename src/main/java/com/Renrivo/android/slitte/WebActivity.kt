/*
 * Opens the URL from its intent in a web fragment marked TAB_WITHOUT_CODES_API, and finishes at
 * once when there is no URL. The latest permission list is kept in fbPermissions. It is handed to
 * the fragment's web view whenever it is set and again on every resume, so a list set before the
 * web view existed still reaches it.
 */
package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MenuItem
import com.Renrivo.android.slitte.data.model.Tab
import java.util.ArrayList

/**
 * Shows one external page (INTENT_EXTRA_URL_EXTERN) with its title (INTENT_EXTRA_TITLE) and icon
 * (INTENT_EXTRA_ICON) in the action bar; the up arrow closes it.
 */
class WebActivity : BaseFragmentWebActivity() {

    private var fbPermissions: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(INTENT_EXTRA_URL_EXTERN)
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        val tab = Tab()
        tab.url = url
        tab.text = intent.getStringExtra(INTENT_EXTRA_TITLE)
        tab.isLoadOnFirstShow = true
        val extras = Bundle()
        extras.putBoolean("TAB_WITHOUT_CODES_API", true)
        showUrlFragment(tab, extras)

        supportActionBar?.let { actionBar ->
            actionBar.title = tab.text ?: ""
            @Suppress("DEPRECATION")
            val icon = intent.getParcelableExtra<Bitmap>(INTENT_EXTRA_ICON)
            // A missing icon extra leaves the action bar's icon untouched.
            if (icon != null) {
                actionBar.setDisplayShowHomeEnabled(true)
                actionBar.setIcon(BitmapDrawable(resources, icon))
            }
        }
        setActionBarColor()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume; this passes null when no list was ever set.
        m_urlFragment.webView?.chaynsWebView?.setFBPermissions(fbPermissions)
    }

    /** Hands the Facebook permissions a page asked for to the page's login. */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        fbPermissions = permissions
        // Without the fragment the list is only stored, and the next onResume applies it.
        if (hasUrlFragment) {
            m_urlFragment.webView?.chaynsWebView?.setFBPermissions(permissions)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = closeOnUp(item) || super.onOptionsItemSelected(item)

    companion object {
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        const val INTENT_EXTRA_ICON = "INTENT_EXTRA_ICON"
    }
}
