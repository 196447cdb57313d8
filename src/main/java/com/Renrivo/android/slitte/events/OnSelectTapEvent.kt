/*
 * Carries a request to open a tapp to whoever listens on the event bus. The primary constructor
 * takes an id that is already resolved. The string constructors first turn a name, shown text or
 * menu position into that id through resolve, which reads the current tab groups from TabManager.
 * They keep the raw string in tappName. The flags and tappName are fixed once a constructor has
 * run, since their setters are private.
 */
package com.Renrivo.android.slitte.events

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.TabManager

/**
 * Asks to select (open) a tapp. The tapp is named by its id ([TapEventType.TAPPID],
 * [TapEventType.FIRSTTAPP]) or, in the string forms, by its internal name, its shown text or its
 * position in the menu; those are resolved to [tappID] when the event is made.
 *
 * @param tappID the tapp's id, -1 when the string form found no tapp
 * @param params URL parameters for the tapp, or null
 * @param type how the tapp was named
 * @param forceSelection select the tapp even when it is the current one
 * @param specialTab the tapp is none of the menu (e.g. the imprint)
 * @param isFirstTapp the tapp is selected as the site's first tapp
 * @param onBackPressed the selection is a step back through the history
 */
class OnSelectTapEvent(
    val tappID: Int,
    val params: String?,
    val type: TapEventType,
    val forceSelection: Boolean = false,
    val specialTab: Boolean = false,
    val isFirstTapp: Boolean = false,
    val onBackPressed: Boolean = false
) {

    /**
     * How the tapp was named. UNKNOWN stands for a string that may be an id, a name or a text, and
     * it is also what the two-argument and closeDrawer string constructors record.
     */
    enum class TapEventType { TAPPID, FIRSTTAPP, NAME, TEXT, POSITION, UNKNOWN }

    /** The name, text or position the tapp was named by in the string forms, else null. */
    var tappName: String? = null
        /**
         * Set only by the string constructors; null for every id-based form.
         */
        private set

    /** Whether the drawer is closed when the tapp is selected. */
    var closeDrawer = false
        /**
         * Set only by the constructor that takes closeDrawer; every other form leaves it false.
         */
        private set

    /** A selection replayed from the history is not added to it again. */
    val isSelectFromHistory: Boolean
        get() = onBackPressed

    constructor(tappID: Int, params: String?, type: TapEventType, forceSelection: Boolean) :
            this(tappID, params, type, forceSelection, false)

    constructor(specialTab: Boolean, tappID: Int, params: String?, type: TapEventType, forceSelection: Boolean) :
            this(tappID, params, type, forceSelection, specialTab)

    /**
     * resolve lives in the companion because arguments to this() are computed before the object
     * exists and cannot use its members. The original string is kept afterwards for listeners that
     * need it.
     */
    constructor(name: String?, params: String?, type: TapEventType) : this(resolve(name, type), params, type) {
        tappName = name
    }

    /** A tapp named by its id or its name as a string. */
    constructor(name: String?, params: String?) : this(name, params, TapEventType.UNKNOWN)

    constructor(name: String?, params: String?, closeDrawer: Boolean) : this(name, params, TapEventType.UNKNOWN) {
        this.closeDrawer = closeDrawer
    }

    companion object {

        /** The id of the tapp [name] stands for, -1 when there is none. */
        private fun resolve(name: String?, type: TapEventType): Int {
            // A null name resolves to no tapp, so the event carries -1.
            if (name == null) {
                return -1
            }
            // All tabs of all groups in one list, in group order, so POSITION counts across group
            // boundaries.
            val tabs: List<Tab> = TabManager.getINSTANCE().tabGroups.flatMap { it.tabs }
            // In the remaining forms a numeric string is taken as the id as it is, without
            // checking that such a tapp exists: "42" gives 42. Otherwise the first tab whose name
            // or text matches, ignoring case, is used.
            return when (type) {
                // The name is looked up through TabManager first, then matched case-insensitively
                // against each tab's name.
                TapEventType.NAME -> TabManager.getINSTANCE().getTappsByName(name).firstOrNull()?.tappId
                    ?: tabs.firstOrNull { name.equals(it.name, true) }?.tappID
                TapEventType.TEXT -> tabs.firstOrNull { name.equals(it.text, true) }?.tappID
                // A non-numeric or out-of-range position gives -1; "2" picks the third tab of the
                // flattened list.
                TapEventType.POSITION -> name.toIntOrNull()?.let { tabs.getOrNull(it) }?.tappID
                else -> name.toIntOrNull() ?: tabs.firstOrNull { name.equals(it.name, true) || name.equals(it.text, true) }?.tappID
            } ?: -1
        }
    }
}
