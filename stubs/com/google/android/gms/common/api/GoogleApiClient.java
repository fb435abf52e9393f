/*
 * Stand-in for Google Play services' GoogleApiClient (see GeofencingApi for why): connect()
 * reaches the stand-in host at once and calls onConnected; once connected, connect() does nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    public void connect() {
        if (!connected) {
            connected = true;
            // Calls onConnected at once on the caller's thread, where Play services connects
            // asynchronously and may fail.
            connectionCallbacks.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.connectionCallbacks = listener;
            return this;
        }

        /**
         * Listener dropped; never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
