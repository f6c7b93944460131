/*
 * Stand-in for Google Play Services' GeofencingClient, which no package registry here serves.
 * It keeps the registered circular geofences, watches the platform LocationManager and, when a
 * location crosses a geofence, fires the geofence's PendingIntent with the transition, the
 * triggering geofences and the location, as GeofencingEvent reads them back.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered geofences in static state shared by every client, listens to every
 * non-passive platform provider, and on each location compares each geofence's inside state with
 * the previous one, then sends one intent per PendingIntent and transition, with the request IDs
 * and the location. Unlike Play Services, it sets no cap on the number of geofences, and
 * registering through a context with another LocationManager drops all earlier geofences.
 */
public class GeofencingClient {

    // Registered geofences by request ID; a geofence added under a known ID replaces the old one.
    private static final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

    private static Context watchedContext;
    private static LocationManager watchedLocationManager;

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    };

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registrations) {
            watch(context);
            for (Geofence geofence : request.getGeofences()) {
                registrations.put(geofence.getRequestId(),
                        new Registration((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger()));
            }
        }
        // The new geofences take their first state from the newest location the platform knows.
        final Location location = getLastKnownLocation();
        if (null != location) {
            onLocation(location);
        }
        return new Task<Void>() {
        };
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registrations) {
            removeRegistrations(pendingIntent);
        }
        return new Task<Void>() {
        };
    }

    // Watches every provider but the passive one, which repeats the others' locations.
    private static void watch(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == watchedLocationManager) {
            return;
        }
        // Geofences registered through another LocationManager's context are not carried over.
        unwatch();
        registrations.clear();
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0.0F, locationListener, Looper.getMainLooper());
            }
        }
        watchedContext = context;
        watchedLocationManager = locationManager;
    }

    private static void unwatch() {
        if (null != watchedLocationManager) {
            watchedLocationManager.removeUpdates(locationListener);
            watchedLocationManager = null;
        }
    }

    private static void removeRegistrations(PendingIntent pendingIntent) {
        for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
            if (pendingIntent.equals(it.next().pendingIntent)) {
                it.remove();
            }
        }
        if (registrations.isEmpty()) {
            unwatch();
        }
    }

    private static Location getLastKnownLocation() {
        final LocationManager locationManager;
        synchronized (registrations) {
            locationManager = watchedLocationManager;
        }
        Location newest = null;
        if (null != locationManager) {
            for (String provider : locationManager.getAllProviders()) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (null != location && (null == newest || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    private static void onLocation(Location location) {
        final Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        final Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        final Context context;
        synchronized (registrations) {
            context = watchedContext;
            for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
                final Registration registration = it.next();
                if (registration.geofence.isExpired()) {
                    it.remove();
                    continue;
                }
                final boolean isInside = registration.geofence.contains(location);
                int transition = 0;
                // Only the entry bit of the initial trigger is read here, while Play Services can
                // also report an initial exit or dwell.
                if (null == registration.isInside) {
                    // The first location only reports an entry, and only when the request asked for it.
                    if (isInside && 0 != (registration.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER)) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    }
                } else if (registration.isInside != isInside) {
                    transition = isInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                registration.isInside = isInside;
                // A dwell transition, which Play Services reports after the loitering delay, is
                // never produced here.
                if (0 != (transition & registration.geofence.transitionTypes)) {
                    final Map<PendingIntent, ArrayList<String>> triggered =
                            Geofence.GEOFENCE_TRANSITION_ENTER == transition ? entered : exited;
                    if (!triggered.containsKey(registration.pendingIntent)) {
                        triggered.put(registration.pendingIntent, new ArrayList<String>());
                    }
                    triggered.get(registration.pendingIntent).add(registration.geofence.getRequestId());
                }
            }
        }
        sendTransitions(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        sendTransitions(context, exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void sendTransitions(Context context, Map<PendingIntent, ArrayList<String>> triggered, int transition,
            Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : triggered.entrySet()) {
            final Intent intent = new Intent();
            intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            intent.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, entry.getValue());
            intent.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
            send(context, entry.getKey(), intent);
        }
    }

    private static void send(Context context, PendingIntent pendingIntent, Intent intent) {
        try {
            pendingIntent.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never fire again, so its geofences are dropped.
            synchronized (registrations) {
                removeRegistrations(pendingIntent);
            }
        }
    }

    private static final class Registration {

        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        // null until the first location after registration
        Boolean isInside;

        Registration(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }
}
