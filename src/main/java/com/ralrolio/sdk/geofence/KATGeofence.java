/*
 * Immutable description of one server geofence; toGeofence builds the location library's Geofence
 * from it each time it is called.
 */
package com.ralrolio.sdk.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A geofence sent by the server: a circle of radius metres around latitude and longitude.
 */
public class KATGeofence {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    public KATGeofence(String id, double latitude, double longitude, float radius, int transitionTypes) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    public Geofence toGeofence() {
        // The id becomes the request id, the fence never expires, and transitionTypes is passed
        // unchanged as the library's bit mask of transitions.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .build();
    }
}
