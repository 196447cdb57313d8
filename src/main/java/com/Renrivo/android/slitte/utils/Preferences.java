/*
 * Wraps the default SharedPreferences of the application context in static overloads chosen by the
 * type of the default or the value. Every read falls back to its default when the context is null
 * or the key holds another type. Every write goes through apply, so it returns before the change
 * reaches disk, and it is skipped for a null context.
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in its default shared preferences. A read with a null
 * context gives the default value; a write with a null context is dropped.
 */
public class Preferences {

    /**
     * The application context is preferred, falling back to the given context when it has none. A
     * null context gives null, which every caller checks.
     */
    private static SharedPreferences prefs(Context context) {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * False for a null context. A key stored with any type counts.
     */
    public static boolean exists(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        return prefs != null && prefs.contains(key);
    }

    /** The boolean stored under the key, false when none is. */
    public static boolean getPreference(Context context, String key) {
        return getPreference(context, key, false);
    }

    /**
     * A key holding another type makes getBoolean throw ClassCastException, which is caught here:
     * a stored int 1 read as a boolean gives the default, not true.
     */
    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = prefs(context);
        try {
            return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * Stored values are never converted between types. A long stored under the key makes getInt
     * throw, and the default is returned.
     */
    public static int getPreference(Context context, String key, int defaultValue) {
        SharedPreferences prefs = prefs(context);
        try {
            return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static long getPreference(Context context, String key, long defaultValue) {
        SharedPreferences prefs = prefs(context);
        try {
            return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static float getPreference(Context context, String key, float defaultValue) {
        SharedPreferences prefs = prefs(context);
        try {
            return prefs == null ? defaultValue : prefs.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * A missing key gives the default exactly as passed, null included.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences prefs = prefs(context);
        try {
            return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }


    /**
     * apply queues the disk write and returns at once. A read right after still sees the new value
     * in memory.
     */
    public static void setPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public static void setPreference(Context context, String key, int value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public static void setPreference(Context context, String key, long value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public static void setPreference(Context context, String key, float value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().putFloat(key, value).apply();
    }

    /** Stores the string; null removes the key. */
    public static void setPreference(Context context, String key, String value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }


    /**
     * Removing a missing key, or removing with a null context, changes nothing.
     */
    public static void removePreference(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) prefs.edit().remove(key).apply();
    }
}
