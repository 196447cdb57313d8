/*
 * Builds a request URL by swapping each case-insensitive ##name## placeholder for a value taken
 * from the app context, string resources, preferences, the login and settings managers, the device
 * and the locale. Each placeholder gets its own replaceAll pass in a fixed order. A final pass
 * strips any ##...## still left, so unknown or skipped placeholders end up empty instead of
 * reaching the server. The method is static and keeps no state between calls.
 */
package com.Renrivo.android.helpers;

import android.os.Build;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

public enum SlitteURLHelper {
    /**
     * Sole enum constant; replaceURLParams is static, so callers do not need it.
     */
    INSTANCE;

    private static final String TAG = SlitteURLHelper.class.getName();


    /**
     * Replaces all params in the given url with the actual realdata
     *
     * @param _url url containing ##param## placeholders
     * @return the url with all placeholders replaced, or null if _url is null
     */
    public static String replaceURLParams(String _url) {
        Log.v(TAG, "replaceURLParams");
        String replacedURL = null;
        if (_url != null) {
            Log.v(TAG, "replaceURLParams", new LogData().add("old urls", _url));

            if (_url.equals(SettingsManager.getINSTANCE().getLoginDialogUrl() + "&initialHidden")) {

            }
            //##proflag##
            _url = _url.replaceAll("(?i)##proflag##", "0");
            //##udid##
            String androidId = null;
            // The device identifier is looked up only when an app context exists; otherwise
            // ##udid## and ##tid## are replaced with an empty string.
            if (SlitteApp.Companion.getAppContext() != null) {
                androidId = DeviceIdentifier.getDeviceIdentifier(SlitteApp.Companion.getAppContext());
            }
            if (androidId == null) {
                androidId = "";
            }
            // ##udid## and ##tid## both receive the same device identifier.
            _url = _url.replaceAll("(?i)##udid##", androidId);
            //##tid##
            _url = _url.replaceAll("(?i)##tid##", androidId);
            //##version##
            _url = _url.replaceAll("(?i)##version##", String.valueOf(StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext())));
            //##appname##
            try {
                // Of all the inserted values, only the app name is URL-encoded here; if encoding
                // throws, ##appname## stays in place and is removed by the final catch-all pass.
                _url = _url.replaceAll("(?i)##appname##", URLEncoder.encode(SlitteApp.Companion.getAppContext().getString(R.string.location_name), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //##iosversion##
            _url = _url.replaceAll("(?i)##iosversion##", String.valueOf(Build.VERSION.SDK_INT));
            //##siteid##
            final String siteId = SlitteApp.Companion.getAppContext().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getString(R.string.site_id2);
            // ##siteid## joins the two site ID string resources with a hyphen, so values A and B
            // become "A-B".
            _url = _url.replaceAll("(?i)##siteid##", siteId);
            //##locationId##
            _url = _url.replaceAll("(?i)##locationId##", String.valueOf(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid)));
            //##facebookname##
            String firstName = LoginManager.Companion.getInstance().getFirstName();
            String lastName = LoginManager.Companion.getInstance().getLastName();
            // Null names become empty so that the replacements and the concatenation below never
            // insert the text "null".
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }
            _url = _url.replaceAll("(?i)##facebookname##", firstName);
            //##FacebookUsername##
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                // With both names empty the placeholder is cleared; if only one is set, the
                // joining space is still kept, so a lone first name gets a trailing space.
                _url = _url.replaceAll("(?i)##FacebookUsername##", "");
            } else {
                _url = _url.replaceAll("(?i)##FacebookUsername##", firstName + " " + lastName);
            }
            //##facebookid##
            String facebookID = LoginManager.Companion.getInstance().getFBID();
            if (facebookID == null) {
                facebookID = "";
            }
            //##fbtoken##
            String facebookToken = LoginManager.Companion.getInstance().getFBAccessToken();
            if (facebookToken == null) {
                facebookToken = "";
            }
            _url = _url.replaceAll("(?i)##fbtoken##", facebookToken);
            //##fbPageId##
            if (SettingsManager.getINSTANCE().getFacebookID() != null) {
                // ##fbPageId## takes the Facebook ID from settings, or an empty string when none
                // is set.
                _url = _url.replaceAll("(?i)##fbPageId##", SettingsManager.getINSTANCE().getFacebookID());
            } else {
                _url = _url.replaceAll("(?i)##fbPageId##", "");
            }
            //##os##
            _url = _url.replaceAll("(?i)##os##", "Android");
            //##colorscheme##
            _url = _url.replaceAll("(?i)##colorscheme##", SlitteApp.Companion.getColorSchemeID(SlitteApp.Companion.getDefaultColorSchemeColor()) + "");
            //##personid##
            _url = _url.replaceAll("(?i)##personid##", Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ACCOUNT_PRIVATE_PERSONID", ""));
            //##facebookid##
            _url = _url.replaceAll("(?i)##facebookid##", facebookID);
            //##facebookconnect##
            _url = _url.replaceAll("(?i)##facebookconnect##", "");
            //##norefresh##
            _url = _url.replaceAll("(?i)##norefresh##", "");

            // ##displaysize## gets the display size as written by Double.toString, for example
            // "5.5".
            _url = _url.replaceAll("(?i)##displaysize##", Double.toString(StaticMethods.getDisplaySize(SlitteApp.Companion.getAppContext())));
            //##waitcursor=[0-9]*##
            _url = _url.replaceAll("(?i)##waitcursor=\\d*##", "");
            //##captionbutton=.*##
            _url = _url.replaceAll("(?i)##captionbutton=.*?##", "");
            //##usenfc##
            _url = _url.replaceAll("(?i)##usenfc##", "");
            //##facebook-tobitcardlink##
            _url = _url.replaceAll("(?i)##facebook-tobitcardlink##", "");
            //##pro##
            _url = _url.replaceAll("(?i)##pro##", "0");
            //##longitude##
            _url = _url.replaceAll("(?i)##longitude##", Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", "-1.0"));
            //##latitude##
            _url = _url.replaceAll("(?i)##latitude##", Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", "-1.0"));
            //##tobituserid##
            _url = _url.replaceAll("(?i)##tobituserid##", "" + LoginManager.Companion.getInstance().getTobitUserID());
            //##adminmode##
            _url = _url.replaceAll("(?i)##adminmode##", SlitteApp.Companion.isInUACGroup(1, true) ? "1" : "0");
            //##color##
            _url = _url.replaceAll("(?i)##color##", String.format("%06X", SlitteApp.Companion.getDefaultColorSchemeColor() & 0xFFFFFF));
            // ##colorMode## is only set inside this branch; in other apps it survives to the
            // catch-all pass below and becomes empty.
            if (SlitteApp.Companion.isChaynsApp()) {
                // Dark ("1") when the current activity's location color mode is DARK or
                // isDarkModeOn reports dark mode for that activity, otherwise "0"; the null check
                // on the activity instance guards only the first test.
                if ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())) {
                    _url = _url.replaceAll("(?i)##colorMode##", "1");
                } else {
                    _url = _url.replaceAll("(?i)##colorMode##", "0");
                }
            }
            //##lang##
            String language = Locale.getDefault().getLanguage();
            // Keeps the replacement value non-null so the placeholder is at worst cleared.
            if (language == null) {
                language = "";
            }
            _url = _url.replaceAll("(?i)##lang##", language);

            // ##fontid## is the settings font value turned into text by concatenation with an
            // empty string.
            _url = _url.replaceAll("(?i)##fontid##", SettingsManager.getINSTANCE().getFont() + "");

            // Objects.requireNonNull throws a NullPointerException when no default server is set,
            // so the method fails instead of inserting the text "null".
            _url = _url.replaceAll("(?i)##davidSiteId##", Objects.requireNonNull(SlitteApp.Companion.getDefaultServer()));

            // Must stay the last replacement: it strips every remaining placeholder, including
            // ##colorMode## when it was not set above. The lazy .*? turns "a=##x##&b=##y##" into
            // "a=&b=" rather than removing everything between the first and the last ##.
            _url = _url.replaceAll("##(.*?)##", "");
            Log.v(TAG, "replaceURLParams", new LogData().add("new url", _url));
            replacedURL = _url;
        }
        // Null only when _url was null.
        return replacedURL;
    }
}
