// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the estimated distance to a beacon.
package com.google.android.gms.nearby.messages;

/**
 * Only getMeters here; the library's Distance also gives an accuracy.
 */
public interface Distance {
    double getMeters();
}
