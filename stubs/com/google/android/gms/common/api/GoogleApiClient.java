package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler handler;
    private boolean connected = false;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, Handler handler) {
        this.context = context;
        this.callbacks = callbacks;
        this.handler = handler;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects at once; the callback runs on the client's handler. */
    public void connect() {
        connected = true;
        if (callbacks != null) {
            handler.post(() -> callbacks.onConnected(null));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private Handler handler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }
    }
}
