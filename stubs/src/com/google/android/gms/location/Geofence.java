/*
 * Stand-in for Google Play Services' Geofence, which no package registry here serves.
 * The Builder makes the circular geofence that the GeofencingClient stand-in watches.
 */
package com.google.android.gms.location;

/**
 * Defines the geofence type and its builder; unlike Play Services, whose build() throws when the
 * request ID, region or transitions are unset, this builder checks nothing.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;

    int GEOFENCE_TRANSITION_EXIT = 2;

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            return new CircularGeofence(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
        }
    }
}
