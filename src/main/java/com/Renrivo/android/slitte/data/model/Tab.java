/*
 * Models one tapp for the menu, the bottom bar and fragments, mostly as getters and setters over
 * private fields. The Parcel constructor and writeToParcel must stay in step: strings first, a
 * presence flag before the nullable iconStyle, nine booleans packed into one array in a fixed
 * order, the nested sub tab, the view mode as its enum ordinal, and a presence flag before the
 * suffix. A tab may hold another Tab as subTapp, which is parceled recursively. layoutOptions is
 * created with the tab and never replaced; only its view mode travels through the parcel.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Tapp;

/**
 * One tapp (page) of the site as the app shows it: in the menu, in the bottom bar or in a
 * fragment of its own. Passed to fragments as a Parcelable.
 */
public class Tab implements Parcelable {

    private int tappID;
    private String name;
    private String text;
    private String url;
    private String customUrl;
    private String icon;
    private String iconUrl;
    private String iconBase64;
    private Integer iconStyle;
    private String browser;
    private boolean urlLoaded;
    private boolean injectHeader;
    private boolean sendAuthenticationHeader;
    private boolean urlHttps;
    private boolean loadPostURL;
    private boolean loadOnFirstShow;
    private boolean hideBackgroundIcon;
    private boolean resourceCaching;
    private boolean chaynsIdTapp;
    private Tab subTapp;
    private Suffix suffix;
    private final LayoutOptions layoutOptions = new LayoutOptions();

    /**
     * Leaves every field at its default; the caller fills the tab through setters.
     */
    public Tab() {
    }

    /** A tab for a tapp of the site's tapp list. */
    public Tab(Tapp tapp) {
        // Takes only id, name, injectHeader and urlLoaded from the tapp; the name also becomes the
        // caption, while url, icons and the other flags stay unset.
        this.tappID = tapp.getTappId();
        this.name = tapp.getName();
        this.text = tapp.getName();
        this.injectHeader = tapp.isInjectHeader();
        this.urlLoaded = tapp.getUrlLoaded();
    }

    /**
     * Must read values in exactly the order writeToParcel writes them; one read out of place
     * shifts every later read.
     */
    protected Tab(Parcel in) {
        tappID = in.readInt();
        name = in.readString();
        text = in.readString();
        url = in.readString();
        customUrl = in.readString();
        icon = in.readString();
        iconUrl = in.readString();
        iconBase64 = in.readString();
        // A 1 means an int follows; any other flag leaves iconStyle null, matching the 0 written
        // for a null style.
        iconStyle = in.readInt() == 1 ? in.readInt() : null;
        browser = in.readString();
        // The length must equal the nine values writeToParcel packs; Parcel.readBooleanArray
        // throws when the lengths differ.
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        urlLoaded = flags[0];
        injectHeader = flags[1];
        sendAuthenticationHeader = flags[2];
        urlHttps = flags[3];
        loadPostURL = flags[4];
        loadOnFirstShow = flags[5];
        hideBackgroundIcon = flags[6];
        resourceCaching = flags[7];
        chaynsIdTapp = flags[8];
        // Reads the nested tab with Tab's class loader, or null when none was written.
        subTapp = in.readParcelable(Tab.class.getClassLoader());
        // The stored number indexes ViewModes.values(), so writer and reader need the same
        // constant order; a number out of range throws.
        layoutOptions.setViewMode(LayoutOptions.ViewModes.values()[in.readInt()]);
        // Rebuilds the badge from its type and text value; a null value comes back as a Text
        // holding null.
        if (in.readInt() == 1) {
            suffix = new Suffix(in.readInt(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tappID);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(customUrl);
        dest.writeString(icon);
        dest.writeString(iconUrl);
        dest.writeString(iconBase64);
        // A Parcel int can't hold null, so a flag comes first: iconStyle 3 is written as 1 then 3,
        // and null as a lone 0.
        dest.writeInt(iconStyle != null ? 1 : 0);
        if (iconStyle != null) {
            dest.writeInt(iconStyle);
        }
        dest.writeString(browser);
        // This order fixes each flag's index in the Parcel constructor: urlLoaded is index 0 and
        // chaynsIdTapp index 8.
        dest.writeBooleanArray(new boolean[]{urlLoaded, injectHeader, sendAuthenticationHeader, urlHttps,
                loadPostURL, loadOnFirstShow, hideBackgroundIcon, resourceCaching, chaynsIdTapp});
        // Writes the sub tab through its own writeToParcel with the same flags, so a chain of sub
        // tabs is written in full.
        dest.writeParcelable(subTapp, flags);
        // Takes the view mode's ordinal, so a null view mode would throw here.
        dest.writeInt(layoutOptions.getViewMode().ordinal());
        dest.writeInt(suffix != null ? 1 : 0);
        if (suffix != null) {
            dest.writeInt(suffix.type);
            // A null badge value is written as a null string and read back as a Text holding null.
            dest.writeString(suffix.text != null ? suffix.text.value : null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name to recreate tabs, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            // Returns an array of nulls for the Parcelable framework to fill.
            return new Tab[size];
        }
    };

    public int getTappID() {
        return tappID;
    }

    public void setTappID(int tappID) {
        this.tappID = tappID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caption shown for the tab. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    /** The icon's name (e.g. "fa-cog"). */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public Integer getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(Integer iconStyle) {
        this.iconStyle = iconStyle;
    }

    /** Where the tab's url opens: "extern" in the device's browser, else in the app. */
    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    /**
     * Returns the same flag as isUrlLoaded.
     */
    public boolean getUrlLoaded() {
        return urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        this.urlLoaded = urlLoaded;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    public boolean isSendAuthenticationHeader() {
        return sendAuthenticationHeader;
    }

    public void setSendAuthenticationHeader(boolean sendAuthenticationHeader) {
        this.sendAuthenticationHeader = sendAuthenticationHeader;
    }

    /**
     * Reads the urlHttps field despite the capitals in the method name.
     */
    public boolean isURLHTTPS() {
        return urlHttps;
    }

    public void setURLHTTPS(boolean urlHttps) {
        this.urlHttps = urlHttps;
    }

    public boolean isLoadPostURL() {
        return loadPostURL;
    }

    public void setLoadPostURL(boolean loadPostURL) {
        this.loadPostURL = loadPostURL;
    }

    /** Whether the tab's page is loaded when the tab is first shown (not ahead). */
    public boolean isLoadOnFirstShow() {
        return loadOnFirstShow;
    }

    /**
     * Returns the same flag as isLoadOnFirstShow.
     */
    public boolean loadOnFirstShow() {
        return loadOnFirstShow;
    }

    public void setLoadOnFirstShow(boolean loadOnFirstShow) {
        this.loadOnFirstShow = loadOnFirstShow;
    }

    public boolean isHideBackgroundIcon() {
        return hideBackgroundIcon;
    }

    public void setHideBackgroundIcon(boolean hideBackgroundIcon) {
        this.hideBackgroundIcon = hideBackgroundIcon;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public void setResourceCaching(boolean resourceCaching) {
        this.resourceCaching = resourceCaching;
    }

    public boolean isChaynsIdTapp() {
        return chaynsIdTapp;
    }

    public void setChaynsIdTapp(boolean chaynsIdTapp) {
        this.chaynsIdTapp = chaynsIdTapp;
    }

    /** The sub tapp shown in place of this tab, or null. */
    public LayoutOptions getLayoutOptions() {
        // Returns the tab's own LayoutOptions object, so changes made through it alter this tab;
        // only its view mode is parceled.
        return layoutOptions;
    }

    /**
     * Parceled along with this tab, so anything set here travels with it between components.
     */
    public Tab getSubTapp() {
        return subTapp;
    }

    public void setSubTapp(Tab subTapp) {
        this.subTapp = subTapp;
    }

    /** The badge shown beside the tab, or null. */
    public Suffix getSuffix() {
        return suffix;
    }

    public void setSuffix(Suffix suffix) {
        this.suffix = suffix;
    }

    /**
     * A tab's badge: its text and type (1: a number shown as a badge).
     */
    public static class Suffix {
        /**
         * Type and text are final, so a changed badge needs a new Suffix.
         */
        private final int type;
        private final Text text;

        /**
         * Always wraps the value in a new Text, so getText is never null, though its value may be.
         */
        public Suffix(int type, String value) {
            this.type = type;
            this.text = new Text(value);
        }

        public int getType() {
            return type;
        }

        public Text getText() {
            return text;
        }
    }

    /** The text of a badge. */
    public static class Text {
        /**
         * May be null; Suffix passes any value through unchanged.
         */
        private final String value;

        public Text(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
