/*
 * Gives static, context-based access to a local SQLite store of Wi-Fi location data and tags.
 * Every public method that reaches the database builds an anonymous RetryExecutor. Its execute()
 * fetches the WifiDbHelper singleton, opens a readable or writable database and delegates to
 * WifiDataDao or WifiTagDao. On any exception it logs and rethrows to executeWithRetry. A missing
 * helper or a null executor result becomes false, 0 or null, depending on the return type. The
 * data and tag tables are separate: inserts write both, while each clear method empties only one
 * of them.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.obfuscated.database.WifiDataDao;
import jp.evvetro.android.obfuscated.database.WifiTagDao;
import jp.evvetro.android.obfuscated.dbhelper.WifiDbHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.util.Logger;

public final class LocalCache {
    /**
     * Returns false when no helper is available or the executor yields null; otherwise it returns
     * the DAO's tableExists result.
     */
    public static boolean hasData(final Context context) {
        final Boolean result;
        // The cast result is kept in a variable so it can be tested for null before unboxing. A
        // null result from executeWithRetry then counts as false instead of throwing the
        // NullPointerException that unboxing null would raise. The same pattern recurs in the
        // other boolean and long methods.
        return (result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    // With no helper, no database is opened and the method reports false rather
                    // than throwing.
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return false;
                    }
                    return new WifiDataDao(database = dbHelper.getReadableDatabase()).tableExists();
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry()) != null && result;
    }
    
    /**
     * Returns false at once for a null context or a null or empty list. Otherwise every entry goes
     * to the data table in one insertWifiData call, then each entry's tags are inserted, and true
     * is returned. A missing helper or a null executor result gives false. A DAO exception is
     * logged and rethrown from execute().
     */
    public static boolean insertLocations(final Context context, final List<LocationEntry> list) {
        if (context == null || list == null || 0 == list.size()) {
            return false;
        }
        final Boolean result;
        return (result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return false;
                    }
                    // Both DAOs below work on this one writable database handle.
                    database = dbHelper.getWritableDatabase();
                    new WifiDataDao(database).insertWifiData(list);
                    // Tags are written only after all data rows, with a new WifiTagDao per entry
                    // in list order; each entry's tags field is passed as it is.
                    final Iterator<LocationEntry> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        new WifiTagDao(database).insertWifiTags(iterator.next().tags);
                    }
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
                // Reached only when every insert call returned without throwing.
                return true;
            }
        }.executeWithRetry()) != null && result;
    }
    
    /**
     * Empties the Wi-Fi data table. The tag table is left alone; clearTags handles that.
     */
    public static boolean clearLocations(final Context context) {
        final Boolean result;
        return (result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return false;
                    }
                    database = dbHelper.getWritableDatabase();
                    new WifiDataDao(database).deleteAll();
                }
                catch (SQLException ex) {
                    Logger.e();
                    throw ex;
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
                return true;
            }
        }.executeWithRetry()) != null && result;
    }
    
    /**
     * Empties the tag table only, leaving the Wi-Fi data table as it is.
     */
    public static boolean clearTags(final Context context) {
        final Boolean result;
        return (result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return false;
                    }
                    database = dbHelper.getWritableDatabase();
                    new WifiTagDao(database).deleteAll();
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
                return true;
            }
        }.executeWithRetry()) != null && result;
    }
    
    /**
     * Returns WifiDataDao.countNgFlagged read from a readable database, or 0 when the helper is
     * missing or the executor result is null.
     */
    public static long countLocations(final Context context) {
        final Long result;
        return (result = (Long) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return 0L;
                    }
                    database = dbHelper.getReadableDatabase();
                    return new WifiDataDao(database).countNgFlagged();
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry()) != null ? result : 0L;
    }
    
    /**
     * Passes the strings to WifiDataDao.getWifiDataByBssids. A null list or context gives null, a
     * missing helper gives null, and an empty list gives a new empty map without opening the
     * database. The cast only checks that the result is a HashMap, hence the suppressed unchecked
     * warning.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, LocationEntry> getLocations(final Context context, final List<String> list) {
        if (list == null || context == null) {
            return null;
        }
        if (list.size() == 0) {
            return new HashMap<String, LocationEntry>();
        }
        return (HashMap<String, LocationEntry>) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return null;
                    }
                    database = dbHelper.getReadableDatabase();
                    return new WifiDataDao(database).getWifiDataByBssids(list);
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry();
    }
    
    /**
     * Same contract as getLocations, but the strings are passed to WifiDataDao.getWifiDataByIds
     * instead.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, LocationEntry> getLocationMap(final Context context, final List<String> list) {
        if (list == null || context == null) {
            return null;
        }
        if (list.size() == 0) {
            return new HashMap<String, LocationEntry>();
        }
        return (HashMap<String, LocationEntry>) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return null;
                    }
                    database = dbHelper.getReadableDatabase();
                    return new WifiDataDao(database).getWifiDataByIds(list);
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry();
    }
    
    // Lower and upper latitude bounds around lat, each split into two pairs past a pole.
    private static List<Pair<Double, Double>> createLatitudeRange(double lat, double latMinus, double latPlus) {
        List<Pair<Double, Double>> latRangeList = new ArrayList<>();

        // Lower side: past the south pole the overshoot is reflected back north. For example, lat
        // -88 with latMinus 10 gives latMin -98, so (-90, -82) and (-90, -88) are added. Lat 35
        // with 1 adds only (34, 35).
        double latMin = lat - latMinus;
        if (latMin < -90) {
            latRangeList.add(new Pair<>(-90.0, -180.0 - latMin));
            latRangeList.add(new Pair<>(-90.0, lat));
        }
        else {
            latRangeList.add(new Pair<>(latMin, lat));
        }

        // Upper side mirrors this at the north pole. For example, lat 88 with latPlus 10 gives
        // latMax 98 and latMax2 82, adding (88, 90) and (82, 90). The list thus holds two to four
        // (min, max) pairs.
        double latMax = lat + latPlus;
        if (latMax > 90.0) {
            double latMax2 = 180.0 - latMax;
            latRangeList.add(new Pair<>(lat, 90.0));
            latRangeList.add(new Pair<>(latMax2, 90.0));
        }
        else {
            latRangeList.add(new Pair<>(lat, latMax));
        }

        return latRangeList;
    }

    // Lower and upper longitude bounds around lon, each split into two pairs when crossing +-180.
    private static List<Pair<Double, Double>> createLongitudeRange(double lon, double lonMinus, double lonPlus) {
        List<Pair<Double, Double>> lonRangeList = new ArrayList<>();

        // Past -180 the lower window wraps to the east end. For example, lon -175 with lonMinus 10
        // gives lonMin -185, so (175, 180) and (-180, -175) are added.
        double lonMin = lon - lonMinus;
        if (lonMin < -180) {
            Double lonMin2 = lonMin + 360;
            lonRangeList.add(new Pair<>(lonMin2, 180.0));
            lonRangeList.add(new Pair<>(-180.0, lon));
        }
        else {
            lonRangeList.add(new Pair<>(lonMin, lon));
        }

        // Past +180 the upper window wraps to the west end. For example, lon 175 with lonPlus 10
        // gives lonMax 185, so (-180, -175) and (175, 180) are added. Without wrapping, lon 139
        // with 1 gives (138, 139) and (139, 140).
        double lonMax = lon + lonPlus;
        if (lonMax > 180) {
            lonRangeList.add(new Pair<>(-180.0, lonMax - 360.0));
            lonRangeList.add(new Pair<>(lon, 180.0));
        }
        else {
            lonRangeList.add(new Pair<>(lon, lonMax));
        }

        return lonRangeList;
    }

    /**
     * Counts rows in a box of plus and minus latitudeRange and longitudeRange around the point,
     * using the same half-width on both sides. The pole- and meridian-split lists are built once,
     * outside execute(), and handed to WifiDataDao.countInLatLonRange. The method returns that
     * count, or 0 when the helper is missing or the result is null.
     */
    public static long countInArea(final Context context, double latitude, double longitude,
                                   double latitudeRange, double longitudeRange) {
        List<Pair<Double, Double>> latRangeList =
                createLatitudeRange(latitude, latitudeRange, latitudeRange);
        List<Pair<Double, Double>> lonRangeList =
                createLongitudeRange(longitude, longitudeRange, longitudeRange);

        final Long result;
        return (result = (Long) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return 0L;
                    }
                    database = dbHelper.getReadableDatabase();
                    return new WifiDataDao(database).countInLatLonRange(latRangeList, lonRangeList);
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry()) != null ? result : 0L;
    }
    
    /**
     * Returns the tag name for tagId. It gives null for null input, a missing helper or a null
     * retry result.
     */
    public static String getTagName(final Context context, final String tagId) {
        if (tagId == null || context == null) {
            return null;
        }
        return (String) new RetryExecutor() {
            @Override
            public final Object execute() {
                SQLiteDatabase database = null;
                try {
                    final WifiDbHelper dbHelper;
                    if ((dbHelper = WifiDbHelper.getInstance(context)) == null) {
                        return null;
                    }
                    database = dbHelper.getReadableDatabase();
                    return new WifiTagDao(database).getTagNameById(tagId);
                }
                catch (Exception ex) {
                    Logger.e();
                    throw ex;
                }
            }
        }.executeWithRetry();
    }
}
