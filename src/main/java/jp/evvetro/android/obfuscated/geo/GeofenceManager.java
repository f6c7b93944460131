package jp.evvetro.android.obfuscated.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.AppConfigStore;
import jp.evvetro.android.obfuscated.util.LocationHelper;

/**
 * Registers one circular geofence per nearby geo area through the Play Services geofencing API,
 * with the area ID as request ID, and requests periodic location updates from the platform
 * LocationManager. Both PendingIntents target GeofenceEventReceiver.
 */
public final class GeofenceManager {

    /**
     * Request ID of the geofence around the last location that is kept while polygon areas are
     * enabled. Its transitions carry the location that GeofenceEventTask tests the polygons with.
     */
    public static final String POLYGON_TRACKING_ID = "pp_polygon_tracking";

    /**
     * Leaving this 100 m circle is what moves the tracking geofence to the new location.
     */
    private static final float POLYGON_TRACKING_RADIUS = 100.0F;

    // At most one update per 5 minutes and per 100 m moved; GeoAreaLocationTask itself only acts
    // after 3000 m or 12 hours.
    private static final long LOCATION_UPDATE_INTERVAL = 300000L;
    private static final float LOCATION_UPDATE_DISTANCE = 100.0F;

    /**
     * releaseInstance only clears this reference. stop is what removes the geofences and the
     * location updates.
     */
    private static GeofenceManager instance = null;

    private final Context context;
    private final GeofencingClient geofencingClient;
    private final PendingIntent geofencePendingIntent;
    private final PendingIntent locationPendingIntent;

    // The areas last passed to updateGeofences, registered again by refreshGeofences.
    private List<GeoArea> geoAreas;
    private boolean hasGeofences;

    private GeofenceManager(Context context) {
        this.context = context;
        geofencingClient = LocationServices.getGeofencingClient(context);
        // Both PendingIntents use request code 0 but differ in action, so the system keeps them
        // apart. FLAG_UPDATE_CURRENT reuses an existing one with the same action.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, GeofenceEventReceiver.class).setAction(GeofenceEventReceiver.ACTION_GEOFENCE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        locationPendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, GeofenceEventReceiver.class).setAction(GeofenceEventReceiver.ACTION_LOCATION),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static synchronized GeofenceManager getInstance(Context context) {
        if (null == instance) {
            // The application context is held so the singleton does not keep an Activity alive.
            instance = new GeofenceManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Replaces the registered geofences with one per area; null or an empty list removes them.
     */
    public void updateGeofences(List<GeoArea> geoAreas) {
        // The caller's list is kept as it is, so later changes to that list show up in
        // refreshGeofences.
        this.geoAreas = geoAreas;
        registerGeofences(AppConfigStore.isGeoareaPolygonEnabled(context));
    }

    /**
     * Registers the held areas again, with or without the polygon tracking geofence.
     */
    public void refreshGeofences(boolean isPolygonEnabled) {
        registerGeofences(isPolygonEnabled);
    }

    public boolean hasGeofences() {
        return hasGeofences;
    }

    public void startLocationUpdates() {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Both providers share one PendingIntent. If the network request throws
            // SecurityException, the GPS request is not made.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_INTERVAL,
                    LOCATION_UPDATE_DISTANCE, locationPendingIntent);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL,
                    LOCATION_UPDATE_DISTANCE, locationPendingIntent);
        } catch (SecurityException e) {
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
    }

    public void restartLocationUpdates() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationPendingIntent);
        startLocationUpdates();
    }

    /**
     * Synchronized with registerGeofences so a stop cannot run in the middle of a registration.
     */
    public synchronized void stop() {
        geofencingClient.removeGeofences(geofencePendingIntent);
        geoAreas = null;
        hasGeofences = false;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationPendingIntent);
    }

    private synchronized void registerGeofences(boolean isPolygonEnabled) {
        // The old geofences are removed first. hasGeofences stays false until a new request has
        // been passed on.
        geofencingClient.removeGeofences(geofencePendingIntent);
        hasGeofences = false;

        final List<Geofence> geofences = new ArrayList<Geofence>();
        if (null != geoAreas) {
            for (GeoArea geoArea : geoAreas) {
                // Each nearby area carries the one circle location it was found by.
                final GeoAreaLocation areaLocation = geoArea.locations.get(0);
                geofences.add(buildGeofence(String.valueOf(geoArea.areaId), areaLocation.latitude,
                        areaLocation.longitude, areaLocation.radius));
            }
        }
        // Polygon areas have no circle to watch, so a geofence follows the device instead.
        if (isPolygonEnabled) {
            final Location location = LocationHelper.getBestLocation(context);
            // Without a known location, the tracking geofence is left out.
            if (null != location) {
                geofences.add(buildGeofence(POLYGON_TRACKING_ID, location.getLatitude(), location.getLongitude(),
                        POLYGON_TRACKING_RADIUS));
            }
        }
        // With nothing to add, the method ends after the removal. A null or empty list with no
        // tracking geofence therefore just clears them.
        if (geofences.isEmpty()) {
            return;
        }

        // With INITIAL_TRIGGER_ENTER, geofences the device is already inside send an enter at
        // once.
        final GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        try {
            geofencingClient.addGeofences(request, geofencePendingIntent);
            // addGeofences works asynchronously. true means the request was passed on, not that
            // the system accepted it.
            hasGeofences = true;
        } catch (SecurityException e) {
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
    }

    private static Geofence buildGeofence(String requestId, double latitude, double longitude, float radius) {
        // Only enter and exit transitions are requested, so dwell is never delivered.
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
