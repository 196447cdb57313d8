package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * Small helpers used all over the app: version, network, display, time and string checks.
 */
public class StaticMethods {

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The token without its signature (the part after the last dot), for logging. */
    public static String CutTokenSignature(String token) {
        if (token == null) {
            return null;
        }
        int index = token.lastIndexOf('.');
        return index < 0 ? token : token.substring(0, index);
    }

    public static boolean hasNetworkConnection(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The display's diagonal in inches. */
    public static double getDisplaySize(Context context) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static boolean isNFCCompatible(Context context) {
        return context != null && NfcAdapter.getDefaultAdapter(context) != null;
    }

    /** Whether the text is valid Base64 (and not empty). */
    public static boolean isBase64(String text) {
        if (isNullOrEmpty(text)) {
            return false;
        }
        try {
            Base64.decode(text, Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Whether more than duration ms passed since the timestamp (ms). */
    public static boolean isTimeout(long timestamp, long duration) {
        return System.currentTimeMillis() - timestamp > duration;
    }

    /** Starts the app anew: its launcher activity in a new task, clearing the current one. */
    public static void restartApp() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent restart = Intent.makeRestartActivityTask(launch.getComponent());
        context.startActivity(restart);
    }
}
