/*
 * Stand-in for Google Play Services' GeofencingEvent, which no package registry here serves.
 * It reads the transition that the geofencing stand-in put into the intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public class GeofencingEvent {

    private final Location triggeringLocation;

    private GeofencingEvent(Location triggeringLocation) {
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location"));
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
