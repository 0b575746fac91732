/*
 * Stand-in for Google Play services' GoogleApiClient (stubs/): connecting succeeds on the main
 * looper, as the service's callback would; location requests go to Android's LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Keeps only the last callbacks given; Play services keeps every set added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped, so no failure is ever reported; Play services calls it when
         * connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null)
                    mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
    }
}
