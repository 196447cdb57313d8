/*
 * Two lazily created Otto buses, each behind a synchronized getter, share this wrapper. The bus
 * accepts calls from any thread, but posts from another thread are handed to the main looper, so
 * subscribers always run on the main thread.
 */
package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.utilities.logger.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event buses (Otto): the main one and one for notification events. Events posted
 * from a worker thread are delivered on the main thread.
 */
public class EventBus {

    private static EventBus instance;
    private static EventBus notificationInstance;

    private final Bus bus;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus(String identifier) {
        bus = new Bus(ThreadEnforcer.ANY, identifier);
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus("default");
        }
        return instance;
    }

    public static synchronized EventBus getNotificationInstance() {
        if (notificationInstance == null) {
            notificationInstance = new EventBus("notification");
        }
        return notificationInstance;
    }

    /** An object registered again stays registered once (the settings screen refreshes itself through onResume). */
    public void register(Object object) {
        try {
            bus.register(object);
        } catch (IllegalArgumentException alreadyRegistered) {
            Log.v("EventBus", "already registered: " + object);
        }
    }

    public void unregister(Object object) {
        bus.unregister(object);
    }

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            // A post from a worker thread is delivered later, after the caller has moved on. A
            // main-thread post reaches its subscribers before post returns.
            mainHandler.post(() -> bus.post(event));
        }
    }
}
