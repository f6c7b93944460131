/*
 * Chooses a usable last-known position from the GPS and network providers, and checks whether the
 * GeofenceManager class can be loaded. getBestLocation fetches both fixes through getLastLocation
 * and filters them by age and accuracy with isLocationRecent.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.network.ErrorReporter;

public final class LocationHelper {

    // the accuracy limit is fixed at 300 meters regardless of limitMeter
    public static boolean isLocationRecent(Location location, long limitMillis, double limitMeter) {
        // A fix is recent when it is at most limitMillis old and its accuracy radius is 300 m or
        // less. With the 900000 ms limit, a fix 10 minutes old at 50 m passes, while one 20
        // minutes old fails.
        if(location == null || ((System.currentTimeMillis() - location.getTime()) > limitMillis) || location.getAccuracy() > 300.0) {
            return false;
        }

        return true;
    }

    public static Location getLastLocation(Context context, String provider) {
        if(context == null) {
            return null;
        }

        Location location = null;

        // A null or empty provider falls back to GPS. A missing location permission raises
        // SecurityException, which leaves the result null.
        if(TextUtils.isEmpty(provider)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        try {
            final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            location =  locationManager.getLastKnownLocation(provider);
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * When both providers have a fix, only recent ones qualify. If both are recent, the smaller
     * accuracy radius wins, with ties going to GPS, and if neither is recent the result is null.
     * When only one provider has a fix, it is returned without any age or accuracy check. The
     * limit of 900000 ms is 15 minutes.
     */
    public static Location getBestLocation(Context context) {
        Location gpsLocation = getLastLocation(context, LocationManager.GPS_PROVIDER);
        Location networkLocation = getLastLocation(context, LocationManager.NETWORK_PROVIDER);

        Location bestLocation = null;

        if(gpsLocation != null && networkLocation != null) {
            boolean isGpsLocationRecent = isLocationRecent(gpsLocation, 900000L, 300.0);
            boolean isNetworkLocationRecent = isLocationRecent(networkLocation, 900000L, 300.0);

            if(isGpsLocationRecent && isNetworkLocationRecent) {
                if(gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                    bestLocation = gpsLocation;
                } else {
                    bestLocation = networkLocation;
                }
            } else if(isGpsLocationRecent) {
                bestLocation = gpsLocation;
            } else if(isNetworkLocationRecent) {
                bestLocation = networkLocation;
            }
        } else {
            bestLocation = gpsLocation == null ? networkLocation : gpsLocation;
        }

        return bestLocation;
    }

    public static boolean isClassAvailable(Context context) {
        //GeofenceManagerが使用可能かチェックする
        boolean isClassAvailable = false;
        try {
            // Naming GeofenceManager can itself fail when the class is missing at runtime. That
            // failure is a NoClassDefFoundError, not an Exception, so it is caught separately.
            // Every failure is reported and leaves the result false.
            final Class<?> classTester = Class.forName(GeofenceManager.class.getName());
            isClassAvailable = (classTester != null ? true : false);
        } catch (NoClassDefFoundError e) {
            String message = e.getMessage();
            Logger.d();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
        catch (ClassNotFoundException e) {
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
        catch (IllegalArgumentException e) {
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
        catch (Exception e) {
            String message = e.getMessage();
            Logger.d();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }

        return isClassAvailable;
    }
}
