// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the beacons a test or run places near the phone, which subscriptions then find (no radio here).
package com.google.android.gms.nearby.messages;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Beacons placed at a distance from the phone. Every subscription whose filter matches a beacon
 * finds it (onFound, then onDistanceChanged and onBleSignalChanged) and loses it when it is
 * removed; callbacks run on the main thread.
 */
public final class NearbyBeacons {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Message, Double> PLACED = new LinkedHashMap<>();
    private static final List<MessagesClient.Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<>();

    private NearbyBeacons() {
    }

    public static Message placeEddystoneUid(String hexNamespace, String hexInstance, double meters) {
        return place(new EddystoneUid(hexNamespace, hexInstance).toMessage(), meters);
    }

    public static void remove(final Message beacon) {
        synchronized (PLACED) {
            if (PLACED.remove(beacon) == null) {
                return;
            }
        }
        for (final MessagesClient.Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.matches(beacon)) {
                MAIN.post(() -> {
                    if (SUBSCRIPTIONS.contains(subscription)) {
                        subscription.listener.onLost(beacon);
                    }
                });
            }
        }
    }

    public static void clear() {
        List<Message> all;
        synchronized (PLACED) {
            all = new ArrayList<>(PLACED.keySet());
        }
        for (Message beacon : all) {
            remove(beacon);
        }
    }

    private static Message place(Message beacon, double meters) {
        boolean known;
        synchronized (PLACED) {
            known = PLACED.containsKey(beacon);
            PLACED.put(beacon, meters);
        }
        for (MessagesClient.Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.matches(beacon)) {
                report(subscription, beacon, meters, !known);
            }
        }
        return beacon;
    }

    static void add(MessagesClient.Subscription subscription) {
        SUBSCRIPTIONS.add(subscription);
        Map<Message, Double> placed;
        synchronized (PLACED) {
            placed = new LinkedHashMap<>(PLACED);
        }
        for (Map.Entry<Message, Double> entry : placed.entrySet()) {
            if (subscription.matches(entry.getKey())) {
                report(subscription, entry.getKey(), entry.getValue(), true);
            }
        }
    }

    static boolean removeSubscription(MessagesClient.Subscription subscription) {
        return SUBSCRIPTIONS.remove(subscription);
    }

    static MessagesClient.Subscription find(MessageListener listener) {
        for (MessagesClient.Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.listener == listener) {
                return subscription;
            }
        }
        return null;
    }

    private static void report(final MessagesClient.Subscription subscription, final Message beacon, final double meters, final boolean found) {
        MAIN.post(() -> {
            if (!SUBSCRIPTIONS.contains(subscription)) {
                return;
            }
            if (found) {
                subscription.listener.onFound(beacon);
            }
            subscription.listener.onDistanceChanged(beacon, new DistanceValue(meters));
            subscription.listener.onBleSignalChanged(beacon, new BleSignal() {
            });
        });
    }

    private static final class DistanceValue implements Distance {
        private final double meters;

        DistanceValue(double meters) {
            this.meters = meters;
        }

        @Override
        public double getMeters() {
            return meters;
        }

        @Override
        public String toString() {
            return "Distance{" + meters + " m}";
        }
    }
}
