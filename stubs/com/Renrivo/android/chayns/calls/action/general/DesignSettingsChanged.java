// Stand-in for the maker's chayns SDK (not available): the event that tells the page the colour mode changed.
package com.Renrivo.android.chayns.calls.action.general;

/** Tells the page that the design (colour mode) changed. */
public class DesignSettingsChanged {

    /** The new colour mode (0 light, 1 dark, 2 pure). */
    public static class DesignSettingsResponse {
        private final int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }

        public int getColorMode() {
            return colorMode;
        }
    }
}
