// Stand-in for the Facebook SDK (com.facebook.android:facebook-core; it needs the Facebook app or servers): SDK start-up with the app id from the app's resources.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    /** Reads the app id (string resource facebook_app_id) and marks the SDK as started. */
    public static synchronized void sdkInitialize(Context context) {
        // The SDK reads the app id from the manifest's com.facebook.sdk.ApplicationId meta-data,
        // not from this resource.
        int id = context.getResources().getIdentifier("facebook_app_id", "string", context.getPackageName());
        applicationId = id != 0 ? context.getString(id) : null;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
