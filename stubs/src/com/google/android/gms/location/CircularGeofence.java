/*
 * Part of the Play Services geofencing stand-in (no package registry here serves Play Services):
 * the circular geofence that Geofence.Builder builds and GeofencingClient tests locations against.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

final class CircularGeofence implements Geofence {

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationTime;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration,
            int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        // A negative duration (NEVER_EXPIRE) keeps the geofence until it is removed.
        this.expirationTime = 0L > expirationDuration ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expirationDuration;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean isExpired() {
        return SystemClock.elapsedRealtime() > expirationTime;
    }

    boolean contains(Location location) {
        final float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0] <= radius;
    }
}
