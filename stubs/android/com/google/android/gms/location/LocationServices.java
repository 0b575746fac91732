/*
 * Stand-in for Google Play services' fused location provider (stubs/): it hands on the fixes of
 * Android's LocationManager from the GPS and network providers.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        @SuppressLint("MissingPermission")
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            // The client need not be connected here; Play services throws IllegalStateException if
            // it is not.
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            removeLocationUpdates(client, listener);
            mListeners.put(listener, forward);
            // Only the GPS and network providers are used and the priority is ignored, whereas
            // Play services chooses its sources by priority.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider))
                    manager.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement, forward, Looper.getMainLooper());
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = mListeners.remove(listener);
            if (forward != null)
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
    }
}
