/*
 * Stand-in for Google Play services' Geofence (see GeofencingApi for why), keeping its constants.
 */
package com.google.android.gms.location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    String requestId;
    double latitude;
    double longitude;
    float radius;
    int transitionTypes;

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        /**
         * Ignored, where Play services expires the geofence after the duration.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds unchecked; Play services throws if id, region, expiry or transitions are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }
}
