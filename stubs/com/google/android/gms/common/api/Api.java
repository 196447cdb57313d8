// Stand-in for Google Play services base (com.google.android.gms:play-services-base; Play services do not run here): names one Play services API that a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
