// Stand-in for Google Play services location (com.google.android.gms:play-services-location; Play services do not run here): names the location API a GoogleApiClient connects to.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
