/*
 * Base for list fragments with two hooks their host calls: onVisible redraws the list with its
 * current data, and recalculateView sets the list's top padding to match the window layout.
 */
package com.Renrivo.android.slitte.fragments.base

import androidx.fragment.app.ListFragment
import com.Renrivo.android.slitte.SlitteActivity

/**
 * Base of the fragments that show a list instead of a tapp page.
 */
open class BaseListFragment : ListFragment() {

    /**
     * Called when the fragment came to front: the list is drawn again with the current data.
     */
    open fun onVisible() {
        val adapter = listAdapter
        // Only adapters derived from BaseAdapter can be told to redraw; any other adapter, or
        // none, is left alone.
        if (adapter is android.widget.BaseAdapter) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Called when the window changed (rotation, header shown or hidden): the list keeps its
     * distance to the header.
     */
    open fun recalculateView() {
        // Nothing to adjust before the view exists or once it is gone, or when the layout has no
        // standard list.
        val listView = view?.findViewById<android.widget.ListView>(android.R.id.list) ?: return
        val activity = activity
        // Small screens get no top padding, others get the newurlfragment_top_margin dimension.
        // Left, right and bottom padding stay as they were.
        val topPadding = if (activity is SlitteActivity && activity.isScreenSmall) 0 else
            resources.getDimensionPixelSize(com.Renrivo.android.slitte.R.dimen.newurlfragment_top_margin)
        listView.setPadding(listView.paddingLeft, topPadding, listView.paddingRight, listView.paddingBottom)
    }
}
