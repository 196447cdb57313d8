/*
 * Flattens the two-level menu rows into visibleItems: every top row in order, followed by its
 * children when it is an expanded group. filter() builds that list at construction, and again
 * after each group tap, before notifyDataSetChanged. A tap on a tapp row leaves the list as it is
 * and posts OnSelectTapEvent with the tapp id, so other code does the selecting. Rows report view
 * type 0 or 1 by level, and each row draws itself through NLevelItem.getView.
 */
package com.Renrivo.android.slitte.nlevellist

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The menu list: the groups and, below each expanded group, its tapps. A tap on a group folds
 * it in or out, a tap on a tapp selects it.
 */
class NLevelAdapter(private val activity: SlitteActivity, private val items: List<NLevelItem>) : BaseAdapter() {

    /**
     * What the menu asks of the activity that shows it.
     */
    interface IActivityInfo {
        fun getUserMode(): Globals.eUserModes
        fun toggleMode(mode: Globals.eUserModes)
        fun isAdmin(): Boolean
        fun getImageOptions(): UploadImageCall.Options?
        fun getFileUploadServer(): String?
    }

    private val visibleItems = ArrayList<NLevelItem>()

    init {
        filter()
    }

    /** The row of the tapp [tappId], null when the menu does not hold it. */
    fun getTappByTappId(tappId: Int): NLevelItem? {
        for (item in items) {
            // Top rows that are tapps match too, and collapsed groups are searched as well, since
            // items is scanned rather than visibleItems.
            if (item.tapp?.tappID == tappId) return item
            for (child in item.children) {
                if (child.tapp?.tappID == tappId) return child
            }
        }
        return null
    }

    override fun getCount(): Int = visibleItems.size

    override fun getItem(position: Int): NLevelItem = visibleItems[position]

    /**
     * The id is the position, so ids shift when a group above folds or unfolds.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Top-level tapp rows also have level 0 and share view type 0 with groups.
     */
    override fun getItemViewType(position: Int): Int = if (visibleItems[position].level == 0) 0 else 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = visibleItems[position]
        val view = item.getView(convertView)
        // Set on every bind because rows are recycled; the listener captures the item of this
        // position.
        view.setOnClickListener { onItemClicked(item) }
        return view
    }

    private fun onItemClicked(item: NLevelItem) {
        val tapp = item.tapp
        if (tapp != null) {
            EventBus.getInstance().post(OnSelectTapEvent(tapp.tappID, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            return
        }
        // Only rows without a tapp get here; for a row that is not a group, the flag changes but
        // filter() ignores it.
        item.isExpanded = !item.isExpanded
        filter()
        notifyDataSetChanged()
    }

    /** Builds the shown rows: every group, and the tapps of the expanded ones. */
    private fun filter() {
        visibleItems.clear()
        for (item in items) {
            visibleItems.add(item)
            // Example: group A expanded with 2 tapps and group B collapsed with 3 give 1 + 2 + 1 =
            // 4 rows.
            if (item.group != null && item.isExpanded) {
                visibleItems.addAll(item.children)
            }
        }
    }
}
