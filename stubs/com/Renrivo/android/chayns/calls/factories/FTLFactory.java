// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's FTL game call; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

public interface FTLFactory {
    /** A game page starts (true) or ends (false) its game. */
    void enableFTLGame(boolean enabled);
}
