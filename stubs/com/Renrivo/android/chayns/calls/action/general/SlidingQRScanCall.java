// Stand-in for the maker's chayns SDK (not available): the sliding QR scan call: its camera types.
package com.Renrivo.android.chayns.calls.action.general;

/** Scans with the sliding QR scanner panel. */
public class SlidingQRScanCall {

    /** Which camera to use; sent by the page as its ordinal. */
    public enum CameraType {
        AUTO, BACK, FRONT
    }
}
