/*
 * Asks the given fragment to recalculate its views when it is a NewURLFragment or a
 * BaseListFragment. A null fragment, or one of any other kind, matches neither check, and nothing
 * happens.
 */
package com.Renrivo.android.slitte

import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.BaseListFragment

/**
 * Lets the current fragment lay its views out again, e.g. after the bars or margins changed.
 */
internal class RecalculateViewsRunnable(private val fragment: Fragment?) : Runnable {
    override fun run() {
        // Fragments of other kinds have nothing to recalculate.
        if (fragment is NewURLFragment) {
            fragment.recalculateView()
        } else if (fragment is BaseListFragment) {
            fragment.recalculateView()
        }
    }
}
