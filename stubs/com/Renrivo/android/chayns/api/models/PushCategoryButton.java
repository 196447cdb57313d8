// Stand-in for the maker's chayns SDK (not available): a button of a push category (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** A button a push of the category shows, with an optional icon. */
public class PushCategoryButton {
    private String id;
    private String title;
    private boolean activeMode;
    private Icon icon;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActiveMode() {
        return activeMode;
    }

    public Icon getIcon() {
        return icon;
    }

    /** The button's icon: its name and colour. */
    public static class Icon {
        private String value;
        private String color;

        public String getValue() {
            return value;
        }

        public String getColor() {
            return color;
        }
    }
}
