// Stand-in for the maker's BLE library (com.renrivo.android.utilities.ble, not available): receives the Airdentify senders found and lost while scanning in the foreground.
package com.renrivo.android.utilities.ble;

import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;

public abstract class NearbyForegroundSubscription {
    public abstract void onAirdentifyDiscovered(String id, String os, AirdentifyBase.Type type);

    public abstract void onAirdentifyLost(String id, AirdentifyBase.Type type);

    public abstract void onBleSignalChanged(String id, AirdentifyBase.Type type, BleSignal bleSignal);

    public abstract void onDistanceChanged(String id, AirdentifyBase.Type type, Distance distance);

    public abstract void onSubscriptionExpired();
}
