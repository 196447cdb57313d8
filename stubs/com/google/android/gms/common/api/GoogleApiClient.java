// Stand-in for Google Play services base (com.google.android.gms:play-services-base; Play services do not run here): a client that connects to the APIs added to it and reports the connection to its callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Builder config;
    private volatile boolean connected;

    private GoogleApiClient(Builder config) {
        this.config = config;
    }

    /** Connects when Play services are available, else reports the failure; either on the main thread. */
    public void connect() {
        // Only Play services availability decides the outcome here, and no service is bound nor
        // are the added APIs consulted, whereas the library's client connects to the service of
        // each added API.
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.context);
        main.post(() -> {
            if (code == ConnectionResult.SUCCESS) {
                if (!connected) {
                    connected = true;
                    for (ConnectionCallbacks callback : config.callbacks) {
                        callback.onConnected(null);
                    }
                }
            } else {
                for (OnConnectionFailedListener listener : config.failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
