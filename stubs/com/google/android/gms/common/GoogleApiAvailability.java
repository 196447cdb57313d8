// Stand-in for Google Play services base (com.google.android.gms:play-services-base; Play services do not run here): tells whether Play services can be used; the stand-ins in this tree play that part, so they are available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS with a context, SERVICE_MISSING without one. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Checks nothing but the context; the real method inspects the installed Play services.
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
