/*
 * Wraps one ChaynsWebView in a SwipeRefreshLayout. A pull calls checkReload on the inner view, and
 * the ICallback passed to that view turns the spinner off when the view reports its load done. The
 * inner view is created in the property initializer and added in init, so it exists as soon as the
 * constructor returns.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.widgets.CounterFab

/**
 * A tapp's [ChaynsWebView] with pull-to-refresh: pulling asks the page to refresh
 * ([ChaynsWebView.checkReload]); the spinner stops when the page has loaded.
 */
class ChaynsSwipeToRefreshWebView(
        activity: Activity,
        rlTappPlaceholderContainer: View?,
        progressBar: ProgressBar?,
        fabButton: CounterFab?,
        callBridge: IChaynsWebView.CallBridge?,
        tab: Tab?
) : SwipeRefreshLayout(activity) {

    /**
     * The callback only clears isRefreshing, so calling it when no refresh is running changes
     * nothing.
     */
    val refreshView: ChaynsWebView = ChaynsWebView(activity, rlTappPlaceholderContainer, progressBar, fabButton,
            object : ICallback {
                override fun callback() {
                    isRefreshing = false
                }
            }, tab, callBridge)

    init {
        // The web view is the layout's only child and fills it; SwipeRefreshLayout uses its
        // child's scroll position to decide when a pull may start.
        addView(refreshView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setOnRefreshListener { refreshView.checkReload() }
    }

    /** Switches pull-to-refresh on ([enabled] true) or off. */
    fun setPullToRefreshEnabled(enabled: Boolean) {
        // isEnabled of the layout switches off only the pull gesture; the web view inside is not
        // affected.
        isEnabled = enabled
    }

    /** Restores the web view's pages saved with [ChaynsWebView.saveState]. */
    fun restoreState(state: Bundle) {
        refreshView.restoreState(state)
    }
}
