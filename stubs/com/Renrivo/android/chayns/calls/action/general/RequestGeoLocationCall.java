// Stand-in for the maker's chayns SDK (not available): the geolocation call: a position passed between screens and sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

import java.io.Serializable;

/** Reads the device position. */
public class RequestGeoLocationCall {

    /** A position: latitude, longitude and speed (m/s). */
    public static class GeoLocation implements Serializable {
        private final double latitude;
        private final double longitude;
        private final float speed;

        public GeoLocation(double latitude, double longitude, float speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getSpeed() {
            return speed;
        }
    }
}
