// Stand-in for the maker's chayns SDK (not available): the call that sets the bottom tapps; its fields are the call's parameters; names the icon styles.
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.api.models.Tapp;

import java.util.ArrayList;

/** Sets the tapps of the bottom navigation bar, the one selected and the style of their icons. */
public class SetBottomTappsCall {
    private ArrayList<Tapp> tapps;
    private int selectedTapp;
    private IconStyle iconStyle;

    public ArrayList<Tapp> getTapps() {
        return tapps;
    }

    public int getSelectedTapp() {
        return selectedTapp;
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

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
