// Stand-in for the maker's BLE library (com.renrivo.android.utilities.ble, not available): scans for beacons in the foreground through Nearby Messages and reports them by Airdentify id.
package com.renrivo.android.utilities.ble;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One foreground subscription per activity to all beacon messages (Eddystone-UID and iBeacon).
 * The Airdentify id of an Eddystone-UID beacon is its 32 hex digits (namespace and instance), of
 * an iBeacon "proximityUuid_major_minor".
 */
public final class BleManager {
    private static final String TAG = "BleManager";
    private static final Map<Activity, MessageListener> LISTENERS = new WeakHashMap<>();

    private BleManager() {
    }

    public static synchronized void startNearbyForegroundScanning(Activity activity, final NearbyForegroundSubscription subscription) {
        stopNearbyForegroundScanning(activity);
        MessageListener listener = new MessageListener() {
            @Override
            public void onFound(Message message) {
                String id = airdentifyId(message);
                if (id != null) {
                    subscription.onAirdentifyDiscovered(id, "", AirdentifyBase.Type.Beacon);
                }
            }

            @Override
            public void onLost(Message message) {
                String id = airdentifyId(message);
                if (id != null) {
                    subscription.onAirdentifyLost(id, AirdentifyBase.Type.Beacon);
                }
            }

            @Override
            public void onDistanceChanged(Message message, Distance distance) {
                String id = airdentifyId(message);
                if (id != null) {
                    subscription.onDistanceChanged(id, AirdentifyBase.Type.Beacon, distance);
                }
            }

            @Override
            public void onBleSignalChanged(Message message, BleSignal bleSignal) {
                String id = airdentifyId(message);
                if (id != null) {
                    subscription.onBleSignalChanged(id, AirdentifyBase.Type.Beacon, bleSignal);
                }
            }
        };
        SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(new MessageFilter.Builder().includeNamespacedType(Message.MESSAGE_NAMESPACE_RESERVED, "").build())
                .setCallback(new SubscribeCallback() {
                    @Override
                    public void onExpired() {
                        subscription.onSubscriptionExpired();
                    }
                })
                .build();
        LISTENERS.put(activity, listener);
        Nearby.getMessagesClient(activity, new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build())
                .subscribe(listener, options)
                .addOnFailureListener(e -> Log.w(TAG, "foreground scanning not started", e));
    }

    public static synchronized void stopNearbyForegroundScanning(Activity activity) {
        MessageListener listener = LISTENERS.remove(activity);
        if (listener != null) {
            Nearby.getMessagesClient(activity, new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build()).unsubscribe(listener);
        }
    }

    private static String airdentifyId(Message message) {
        if (Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType())) {
            return EddystoneUid.from(message).getHex();
        }
        if (Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType())) {
            IBeaconId id = IBeaconId.from(message);
            return id.getProximityUuid() + "_" + (id.getMajor() & 0xffff) + "_" + (id.getMinor() & 0xffff);
        }
        return null;
    }
}
