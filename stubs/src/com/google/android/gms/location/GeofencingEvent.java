/*
 * Stand-in for Google Play Services' GeofencingEvent, which no package registry here serves.
 * It reads the transition that the geofencing stand-in put into the intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int geofenceTransition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // The geofences travel as their request IDs.
        final List<Geofence> geofences = new ArrayList<Geofence>();
        // A null intent throws here, unlike Play Services, which returns null.
        final ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (null != requestIds) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences,
                intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    // The stand-in reports no errors of its own; an intent that carries no transition is not one of
    // its events.
    public boolean hasError() {
        return -1 == geofenceTransition;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
