// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): subscribes a listener to the messages of the beacons placed near the phone (NearbyBeacons).
package com.google.android.gms.nearby.messages;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A subscription needs the location permission (else it fails with APP_NOT_OPTED_IN, as when the
 * user declines Nearby) and lasts until unsubscribe or until its strategy's time is over, when its
 * callback's onExpired is called. Subscribing the same listener again replaces its subscription.
 */
public class MessagesClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    /**
     * Kept but never read, so the MessagesOptions permissions change nothing here; the library
     * uses them to limit which radios the client may use.
     */
    private final MessagesOptions options;

    public MessagesClient(Context context, MessagesOptions options) {
        this.context = context;
        this.options = options;
    }

    static final class Subscription {
        final MessageListener listener;
        final SubscribeOptions options;

        Subscription(MessageListener listener, SubscribeOptions options) {
            this.listener = listener;
            this.options = options;
        }

        boolean matches(Message message) {
            return options.filter != null && options.filter.matches(message);
        }
    }

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions subscribeOptions) {
        if (!hasLocationPermission()) {
            return Tasks.forException(new ApiException(new Status(NearbyMessagesStatusCodes.APP_NOT_OPTED_IN, "APP_NOT_OPTED_IN")));
        }
        Subscription previous = NearbyBeacons.find(listener);
        if (previous != null) {
            NearbyBeacons.removeSubscription(previous);
        }
        final Subscription subscription = new Subscription(listener, subscribeOptions);
        NearbyBeacons.add(subscription);
        int ttl = subscription.options.strategy.getTtlSeconds();
        if (ttl != Strategy.TTL_SECONDS_INFINITE) {
            MAIN.postDelayed(() -> {
                if (NearbyBeacons.removeSubscription(subscription) && subscription.options.callback != null) {
                    subscription.options.callback.onExpired();
                }
            }, ttl * 1000L);
        }
        // Already complete on return here; the library's task completes only once the service has
        // handled the request.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        Subscription subscription = NearbyBeacons.find(listener);
        if (subscription != null) {
            NearbyBeacons.removeSubscription(subscription);
        }
        return Tasks.forResult(null);
    }

    private boolean hasLocationPermission() {
        return context != null
                && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
