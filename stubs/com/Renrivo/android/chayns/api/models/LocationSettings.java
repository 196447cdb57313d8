// Stand-in for the maker's chayns SDK (not available): the site's (location's) settings as the server sends them (read with Gson).
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;
import java.util.List;

/** The settings of the site (location) the app belongs to. */
public class LocationSettings {
    private String locationName;
    private String locationPersonId;
    private String domain;
    private String language;
    private String radioStream;
    private String checkInNotice;
    private String facebookId;
    private boolean facebookConnect;
    private List<String> fbPermissions = new ArrayList<>();
    private boolean showLoginButton;
    private boolean forceLogin;
    private String loginDialogUrl;
    private int maxCheckInDistance;
    private Position position;
    private Design design;
    private Imprint imprint;
    private VersionInfo versionInfo;
    private boolean chaynsProLicence;
    private boolean allowGoogleAnalytics;
    private List<String> gaIds;
    private boolean enableAds;
    private boolean resourceCaching = true;
    private long beaconTimestamp;
    private List<PushType> pushTypes;
    private List<PushCategory> pushCategories;

    public String getLocationName() {
        return locationName;
    }

    public String getLocationPersonId() {
        return locationPersonId;
    }

    public String getDomain() {
        return domain;
    }

    public String getLanguage() {
        return language;
    }

    public String getRadioStream() {
        return radioStream;
    }

    public String getCheckInNotice() {
        return checkInNotice;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public boolean isFacebookConnect() {
        return facebookConnect;
    }

    public List<String> getFbPermissions() {
        return fbPermissions != null ? fbPermissions : new ArrayList<>();
    }

    public boolean isShowLoginButton() {
        return showLoginButton;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public String getLoginDialogUrl() {
        return loginDialogUrl;
    }

    public int getMaxCheckInDistance() {
        return maxCheckInDistance;
    }

    public Position getPosition() {
        return position;
    }

    public Design getDesign() {
        return design;
    }

    public Imprint getImprint() {
        return imprint;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public boolean isChaynsProLicence() {
        return chaynsProLicence;
    }

    public boolean isAllowGoogleAnalytics() {
        return allowGoogleAnalytics;
    }

    public List<String> getGaIds() {
        return gaIds;
    }

    public boolean isEnableAds() {
        return enableAds;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public long getBeaconTimestamp() {
        return beaconTimestamp;
    }

    public List<PushType> getPushTypes() {
        return pushTypes;
    }

    public List<PushCategory> getPushCategories() {
        return pushCategories;
    }

    /** The site's geographic position. */
    public static class Position {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** The site's design: colours (hex without "#" for color), colour mode 0/1/2, layout, font. */
    public static class Design {
        private String color;
        private int colorMode;
        private String backgroundColor;
        private Float canvasOpacity;
        private String headerBarColor;
        private String headerBarFrontColor;
        private int layoutMode;
        private Font font;

        public String getColor() {
            return color;
        }

        public int getColorMode() {
            return colorMode;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public Float getCanvasOpacity() {
            return canvasOpacity;
        }

        public String getHeaderBarColor() {
            return headerBarColor;
        }

        public String getHeaderBarFrontColor() {
            return headerBarFrontColor;
        }

        public int getLayoutMode() {
            return layoutMode;
        }

        public Font getFont() {
            return font;
        }
    }

    /** The site's font, by id. */
    public static class Font {
        private int id;

        public int getId() {
            return id;
        }
    }
}
