// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's Bluetooth calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface BluetoothFactory {
    /** Scans for Bluetooth devices; each found device (or a scan error) goes to the page. stop ends the scan. */
    void scanBluetoothDevices(boolean stop, Callback<Object> callback);

    /** Asks the user to switch Bluetooth on; the page gets whether it is on. */
    void enableBluetooth(Callback<Object> callback);
}
