package com.Renrivo.android.slitte.fragments.base

/**
 * Told by the tapp pages how far they are scrolled, so the host can move its header with them.
 */
interface OnTappScrollInterface {
    /** The current vertical scroll of the host's header. */
    fun getScrollY(): Float

    /** A tapp page scrolled by [scrollY] to [currentScrollPosition]. */
    fun onTappScroll(scrollY: Int, currentScrollPosition: Int)
}
