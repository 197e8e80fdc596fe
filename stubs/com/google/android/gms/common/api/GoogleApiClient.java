/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. There is no
 * Play services process to bind to: connect() connects at once. As with the real client, the
 * connection callbacks run on the main looper: every registered callback gets onConnected after
 * connect(), and a callback registered on a connected client gets it too.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Null context is not permitted.");
            }
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            if (api == null) {
                throw new NullPointerException("Api must not be null");
            }
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            if (api == null || options == null) {
                throw new NullPointerException("Api and its options must not be null");
            }
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>();
    private volatile boolean connected;

    private GoogleApiClient() {
    }

    /** Connects at once; does nothing on a connected client. */
    public synchronized void connect(int signInMode) {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            postConnected(callbacks);
        }
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The connection is made within connect(), so a client is never left half-way. */
    public boolean isConnecting() {
        return false;
    }

    public synchronized void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!connectionCallbacks.contains(callbacks)) {
            connectionCallbacks.add(callbacks);
        }
        if (connected) {
            postConnected(callbacks);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) {
            failedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    /** Delivered only if, by then, the client is still connected and the callback still registered. */
    private void postConnected(final ConnectionCallbacks callbacks) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && connectionCallbacks.contains(callbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }
}
