/*
 * Wraps a TabGroup or a Tab as a menu row and builds the whole row tree at construction: a group
 * row makes one child row per non-null tab, each pointing back to it as parent. getView fills a
 * plain TextView, reusing convertView when it is one, with the text, size, padding and opacity of
 * the row's level.
 */
package com.Renrivo.android.slitte.nlevellist

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup

/**
 * One row of the menu list: a group (with its tapps as children, shown while it is expanded) or
 * a tapp.
 *
 * @param wrappedObject the [TabGroup] or [Tab] the row stands for
 * @param parent the group row a tapp row belongs to, null for a group
 */
class NLevelItem(val wrappedObject: Any, val parent: NLevelItem?, private val inflater: LayoutInflater?) {

    /** 0 for a group, 1 for a tapp in a group. */
    val level: Int = if (parent == null) 0 else parent.level + 1

    /** The tapp of a tapp row, null for a group. */
    val tapp: Tab? = wrappedObject as? Tab

    /** The group of a group row, null for a tapp. */
    val group: TabGroup? = wrappedObject as? TabGroup

    /** The rows of the group's tapps. */
    val children: List<NLevelItem> = group?.tabs?.filterNotNull()?.map { NLevelItem(it, this, inflater) } ?: emptyList()

    /** Whether the group's tapps are shown. */
    var isExpanded = true

    /** The row's view: the group name or the tapp's text, indented by level. */
    fun getView(convertView: View?): View {
        // Needs an inflater or a convertView; with both null, the !! throws.
        val context = inflater?.context ?: convertView!!.context
        val textView = convertView as? TextView ?: TextView(context)
        val density = context.resources.displayMetrics.density
        // 16 dp plus 16 per level: a group gets 16 dp and a tapp 32 dp, which at density 2 is 32
        // and 64 px.
        val indent = ((16 + 16 * level) * density).toInt()
        val vertical = ((if (level == 0) 14 else 10) * density).toInt()
        textView.setPadding(indent, vertical, (16 * density).toInt(), vertical)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (level == 0) 16f else 15f)
        // The elvis applies only in the tapp branch: a tapp shows its text, or its name when the
        // text is null.
        textView.text = if (group != null) group.name else tapp?.text ?: tapp?.name
        textView.alpha = if (level == 0) 1f else 0.87f
        return textView
    }
}
