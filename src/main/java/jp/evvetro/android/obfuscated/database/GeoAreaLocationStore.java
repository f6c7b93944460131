/*
 * Reads and writes geo area location rows in the geo_area_location_data table for RegionProvider
 * callers. Each of the five RegionProvider methods runs its work inside an anonymous RetryExecutor
 * whose execute calls a private query or BaseTable's insert or delete helper, logs any exception
 * and rethrows it. The caller gets the cast result of executeWithRetry. The three private readers
 * work the same way: each builds a SELECT from selectQuery plus a WHERE clause, reads the cursor
 * row by row through fromCursor, and closes the cursor in finally. Writes take rows as lists of
 * strings, one inner list per row.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaLocationStore extends BaseTable implements RegionProvider {
    public GeoAreaLocationStore(SQLiteDatabase database) {
        super(database, "geo_area_location_data");
    }

    /**
     * Returns the locations of one area as produced by queryByAreaId, or an empty list when none
     * match. The Object from executeWithRetry is cast to List without a check.
     */
    @Override
    public final List<GeoAreaLocation> getRegions(Context context, final int areaId) {
        return (List) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    return GeoAreaLocationStore.this.queryByAreaId(areaId);
                } catch (Exception e) {
                    // Logging comes before the rethrow, so the failure is recorded even though the
                    // exception still reaches executeWithRetry.
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Returns only rows whose _geo_area_radius is above 0, because queryAll filters on that
     * column; rows with a radius of 0 or below are never included.
     */
    @Override
    public final List<GeoAreaLocation> getAllRegions(Context context) {
        return (List) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    return GeoAreaLocationStore.this.queryAll();
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Returns areas with a positive radius whose centre lies inside a fixed box around the given
     * point; queryNearby sets the bounds.
     */
    @Override
    public final List<GeoAreaLocation> getRegionsNear(Context context, final double latitude, final double longitude) {
        return (List) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    return GeoAreaLocationStore.this.queryNearby(latitude, longitude);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Returns true only when executeWithRetry hands back Boolean true, so a null result counts as
     * failure.
     */
    @Override
    public final boolean saveRegions(Context context, final List<List<String>> rows) {
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    // insertQuery supplies the start of the statement, and the column list and
                    // placeholders appended below complete it.
                    StringBuilder builder = new StringBuilder(GeoAreaLocationStore.this.insertQuery());
                    builder.append(" (");
                    builder.append("_geo_area_id");
                    builder.append(",");
                    builder.append("_geo_area_location_num");
                    builder.append(",");
                    builder.append("_geo_area_latitude");
                    builder.append(",");
                    builder.append("_geo_area_longitude");
                    builder.append(",");
                    builder.append("_geo_area_radius");
                    builder.append(",");
                    builder.append("_ng_flag");
                    builder.append(",");
                    builder.append("_created");
                    builder.append(",");
                    builder.append("_update_class");
                    builder.append(",");
                    builder.append("_modified");
                    // The nine placeholders bind by position to the nine columns, so each inner
                    // list of rows is expected to hold area id, location number, latitude,
                    // longitude, radius, ng flag, created, update class and modified, in that
                    // order.
                    builder.append(") VALUES(?,?,?,?,?,?,?,?,?);");
                    // The canonical class name goes in as the third argument, together with the
                    // SQL and the rows.
                    GeoAreaLocationStore.this.bulkInsertInTransaction(builder.toString(), rows, GeoAreaLocationStore.this.getClass().getCanonicalName());
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    // Failures in save and clear go to logWarning and failures in reads go to
                    // logError; in both cases the exception is rethrown.
                    Logger.logWarning();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    /**
     * Returns true once deleteRows finishes without throwing, and false when executeWithRetry
     * yields null.
     */
    @Override
    public final boolean clearRegions(Context context) {
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    // Both arguments are null, so no selection or selection arguments are
                    // supplied.
                    GeoAreaLocationStore.this.deleteRows(null, null);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logWarning();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    private final List<GeoAreaLocation> queryByAreaId(int areaId) {
        StringBuilder builder = new StringBuilder(this.selectQuery());
        builder.append(" WHERE ");
        builder.append("_geo_area_id");
        builder.append(" = ");
        // sqlEscapeString wraps the text in single quotes and doubles any embedded quote, so
        // areaId 42 is compared as the literal '42'.
        builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(areaId)));
        builder.append(";");
        List<GeoAreaLocation> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(builder.toString());
            // For an empty result moveToFirst is false, and the method returns the empty list
            // rather than null.
            if (!cursor.moveToFirst()) {
                return list;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                } else {
                    // The loop runs getCount times from the first row, reading one row per pass
                    // and then advancing; fromCursor never moves the cursor itself.
                    for (int i = 0; i < count; ++i) {
                        list.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }

                    return list;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The cursor is closed on every path, including the early returns and the rethrown
            // exception.
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    private final List<GeoAreaLocation> queryNearby(double latitude, double longitude) {
        // Bounding box around the given point, limited to areas with a radius
        StringBuilder builder = new StringBuilder(this.selectQuery());
        builder.append(" WHERE ");
        builder.append("_geo_area_radius");
        builder.append(" > 0");
        builder.append(" AND ");
        builder.append("_geo_area_latitude");
        builder.append(" < ");
        // Each bound is the input plus or minus a fixed offset, so for latitude 35.0 the window
        // runs from about 34.8355 to 35.1645. The comparisons are strict, so a centre exactly on
        // an edge is left out, and a row's own radius only has to be positive; it is not compared
        // with any distance. The doubles are appended as text, not bound as arguments.
        builder.append(latitude + 0.1644960707323709D);
        builder.append(" AND ");
        builder.append("_geo_area_longitude");
        builder.append(" < ");
        builder.append(longitude + 0.135200594618643D);
        builder.append(" AND ");
        builder.append("_geo_area_latitude");
        builder.append(" > ");
        builder.append(latitude - 0.1644960707323709D);
        builder.append(" AND ");
        builder.append("_geo_area_longitude");
        builder.append(" > ");
        builder.append(longitude - 0.135200594618643D);
        builder.append(" ;");
        List<GeoAreaLocation> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(builder.toString());
            if (!cursor.moveToFirst()) {
                return list;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                } else {
                    for (int i = 0; i < count; ++i) {
                        list.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }

                    return list;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Uses the same read loop as queryByAreaId, filtered only by a positive radius.
     */
    private final List<GeoAreaLocation> queryAll() {
        StringBuilder builder = new StringBuilder(this.selectQuery());
        builder.append(" WHERE ");
        builder.append("_geo_area_radius");
        builder.append(" > 0;");
        List<GeoAreaLocation> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(builder.toString());
            if (!cursor.moveToFirst()) {
                return list;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                } else {
                    for (int i = 0; i < count; ++i) {
                        list.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }

                    return list;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Copies the cursor's current row into a GeoAreaLocation, looking up each column by name:
     * getInt for ids, count and radius, getDouble for coordinates, and getString for the text
     * columns. The caller moves the cursor.
     */
    private static GeoAreaLocation fromCursor(Cursor cursor) {
        GeoAreaLocation location = new GeoAreaLocation();
        location.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        location.areaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
        location.locationNum = cursor.getInt(cursor.getColumnIndex("_geo_area_location_num"));
        location.latitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_latitude"));
        location.longitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_longitude"));
        location.radius = cursor.getInt(cursor.getColumnIndex("_geo_area_radius"));
        location.createdAt = cursor.getString(cursor.getColumnIndex("_created"));
        location.modifiedAt = cursor.getString(cursor.getColumnIndex("_modified"));
        location.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        location.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        return location;
    }
}
