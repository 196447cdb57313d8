// Stand-in for the maker's chayns SDK (not available): the call that sets the bottom tapps; names the icon styles.
package com.Renrivo.android.chayns.calls.action.general;

/** Sets the tapps of the bottom navigation bar. */
public class SetBottomTappsCall {

    public enum IconStyle {
        REGULAR(0), SOLID(1), LIGHT(2);

        private final int value;

        IconStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
