/*
 * Keeps geofences in step with the device location by looking up geo areas near a location, saving
 * that location in lastLocation, sending a debug broadcast and passing the areas to the shared
 * GeofenceManager. processLocation does this only when the geo-area table is not empty, and then
 * starts location updates. updateLocation skips the lookup while geofences already exist and the
 * last fix is under 12 hours old and within 3000 m. clearAll stops and releases the manager and
 * deletes stored sessions; lastLocation is shared by all three methods.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.dao.DatabaseFactory;
import jp.evvetro.android.obfuscated.dbaccess.GeoAreaLocator;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.LocationHelper;

public final class GeoAreaLocationTask {

    /**
     * Location of the last lookup, which updateLocation compares against; it stays null until the
     * first lookup, and clearAll does not reset it.
     */
    private static Location lastLocation;

    /**
     * Returns true only when areas were found and geofences were refreshed; a null context or a
     * missing DAO gives a count of 0 and so false.
     */
    public static boolean processLocation(Context context, Location location) {
        if (LocationHelper.isClassAvailable(context)) {
            final int count;
            if (null == context) {
                count = 0;
            } else {
                GeoAreaProvider geoAreaDao = DatabaseFactory.getReadableGeoAreaDao(context);
                if (null != geoAreaDao) {
                    count = geoAreaDao.getGeoAreaCount(context);
                } else {
                    count = 0;
                }
            }

            // With no stored areas nothing is looked up, so existing geofences and lastLocation
            // are left as they were.
            if (0 != count) {
                List<GeoArea> nearbyAreas = GeoAreaLocator.findNearbyGeoAreas(context, location);
                lastLocation = location;
                sendLocationBroadcast(context, nearbyAreas, location);
                GeofenceManager.getInstance(context).updateGeofences(nearbyAreas);
                // Only this path starts location updates; updateLocation restarts them instead.
                GeofenceManager.getInstance(context).startLocationUpdates();
                return true;
            }
        }
        return false;
    }

    public static void clearAll(Context context) {
        if (!LocationHelper.isClassAvailable(context)) {
            return;
        }
        // The manager is stopped before the shared instance is released, and sessions are cleared
        // last.
        final GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
        geofenceManager.stop();
        GeofenceManager.releaseInstance();

        GeoSessionStore.clearSessions(context);
    }

    public static void updateLocation(Context context, Location location, boolean forceUpdate, boolean isStarted) {
        if (!LocationHelper.isClassAvailable(context)) {
            return;
        }

        // True only when the caller did not force an update and the manager already holds
        // geofences; forceUpdate=true therefore always leads to a lookup.
        final boolean isRangeUpdated = !forceUpdate && GeofenceManager.getInstance(context).hasGeofences();
        // Example: not forced, geofences present, last fix 1 hour old and 2000 m away gives all
        // false, so no lookup; the same fix 3500 m away, or 13 hours old, triggers one.
        final boolean isLocationUpdateNeeded = !isRangeUpdated || null == lastLocation || null == location
                || isTimeUpdate(lastLocation) || !isWithinRange(lastLocation, location);

        if (isLocationUpdateNeeded) {
            List<GeoArea> nearbyAreas = GeoAreaLocator.findNearbyGeoAreas(context, location);
            lastLocation = location;
            sendLocationBroadcast(context, nearbyAreas, location);
            GeofenceManager.getInstance(context).updateGeofences(nearbyAreas);
        }

        // The restart happens whether or not a lookup ran above.
        if (isStarted) {
            GeofenceManager.getInstance(context).restartLocationUpdates();
        }
    }

    // 前回の位置情報から12時間を超えて経過しているか
    private static boolean isTimeUpdate(Location lastLocation) {
        final long time = lastLocation.getTime();
        // 43200 s is 12 hours. A fix time of 0 is treated as unknown and never counts as stale; a
        // fix taken 13 hours ago returns true.
        return 0L < time && new Date().getTime() - time > TimeUnit.SECONDS.toMillis(43200L);
    }

    // 前回の位置情報から3000m以内か
    private static boolean isWithinRange(Location lastLocation, Location location) {
        final float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0]; exactly 3000 m still
        // counts as within range.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastLocation.getLatitude(),
                lastLocation.getLongitude(), results);
        return results[0] <= 3000.0F;
    }

    private static void sendLocationBroadcast(Context context, List<GeoArea> geoAreas, Location location) {
        // Sent only when the debug metadata key is set; any exception while building or sending,
        // including a failed Serializable cast of the list, is printed and not rethrown.
        if (null != context && AppMetaData.isDebugGeoAreaKey(context)) {
            try {
                Intent intentSend = new Intent();
                intentSend.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
                intentSend.putExtra("pp_geo_area_location_list", location);
                intentSend.putExtra("pp_geo_area_list", (Serializable) geoAreas);
                context.sendBroadcast(intentSend);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
