// Stand-in for the maker's BLE library (com.renrivo.android.utilities.ble, not available): the kinds of Airdentify senders.
package com.renrivo.android.utilities.ble.models;

public class AirdentifyBase {
    public enum Type {
        Beacon
    }
}
