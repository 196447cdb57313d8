/*
 * Declares public string constants whose values equal their own field names, covering site and
 * location identifiers, the token kinds, session status, credentials and login type, token timing,
 * groups and app version, so that every caller shares one spelling of each key.
 */
package com.Renrivo.android.sdk.login.tobit;

public class Prefs {
    public static final String SITE_ID = "SITE_ID";
    public static final String LOCATION_ID = "LOCATION_ID";

    /**
     * The values of these token keys are the upper-case names themselves, for example ACCESS_TOKEN
     * is "ACCESS_TOKEN".
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String ID_TOKEN = "ID_TOKEN";
    public static final String WEB_TOKEN = "WEB_TOKEN";
    public static final String LONG_TOKEN = "LONG_TOKEN";
    public static final String SHORT_TOKEN = "SHORT_TOKEN";
    public static final String DEVICE_ACCESS_TOKEN = "DEVICE_ACCESS_TOKEN";


    public static final String SESSION_STATUS = "SESSION_STATUS";


    public static final String ALIAS = "ALIAS";
    public static final String PASSWORD = "PASSWORD";
    public static final String LOGIN_TYPE = "LOGIN_TYPE";

    public static final String LOGGED_WITH_DEVICETOKEN = "LOGGED_WITH_DEVICETOKEN";

    public static final String LONG_TOKEN_DATE = "LONG_TOKEN_DATE";
    public static final String TOKEN_RENEW_TIME = "TOKEN_RENEW_TIME";

    public static final String UAC_GROUPS = "UAC_GROUPS";

    public static final String APP_VERSION = "APP_VERSION";
}
