package com.Renrivo.android.slitte.data.model

/**
 * A group of the site's menu: its [id], its [name] and the [tabs] it holds, in the site's order.
 */
class TabGroup(val id: Int, val name: String?, val tabs: ArrayList<Tab> = ArrayList())
