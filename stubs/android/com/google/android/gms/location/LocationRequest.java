/* Stand-in for Google Play services' LocationRequest (stubs/). */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    float mSmallestDisplacement;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * Ignored in this stub; Play services caps the update rate with it.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
