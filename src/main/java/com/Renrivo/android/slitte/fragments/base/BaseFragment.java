/*
 * Gives every tapp fragment a tab field and a getter for it, so a host can ask any such fragment
 * which tapp it shows.
 */
package com.Renrivo.android.slitte.fragments.base;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Base of the fragments that show one tapp: holds the tapp ([mTab]) the fragment stands for.
 */
public abstract class BaseFragment extends Fragment {

    /** The tapp this fragment shows; read from the arguments by the subclass. */
    protected Tab mTab;

    /**
     * Null until a subclass assigns mTab.
     */
    public Tab getTab() {
        return mTab;
    }
}
