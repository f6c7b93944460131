/*
 * Stores rectangular geographic areas, each given by south-west and north-east latitude/longitude
 * corners, and answers GeoAreaProvider calls from the "geo_area_data" table. Each public method
 * casts the Object returned by executeWithRetry to its declared type, and the boolean methods
 * treat a null result as false. saveGeoAreas hands a whole list to bulkInsertInTransaction with
 * _ng_flag set to 1, which getGeoAreaCount later counts, and clearGeoAreas deletes rows through
 * deleteRows. getGeoAreasAt returns the shape-type 2 areas whose box strictly contains a Location,
 * and getGeoArea looks one up by area id. None of the database work uses the Context arguments.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Geo-area store in "geo_area_data", exposed through the GeoAreaProvider interface. Every public
 * method runs its work inside a RetryExecutor and logs, then rethrows, failures on each attempt.
 */
public final class GeoAreaDao extends BaseTable implements GeoAreaProvider {

    public GeoAreaDao(SQLiteDatabase database) {
        super(database, "geo_area_data");
    }

    /**
     * Returns null when no row carries the given area id, through queryById's empty-cursor check.
     */
    @Override
    public final GeoArea getGeoArea(final Context context, final int id) {
        return (GeoArea) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    return queryById(id);
                } catch (Exception e) {
                    Logger.logReadError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Builds one parameterised INSERT text and a list of string values per area in column order,
     * then hands both to bulkInsertInTransaction. Numbers are stored through String.valueOf, so a
     * southWestLat of 35.5 becomes "35.5" and areaId 7 becomes "7". The method returns true once
     * the insert returns without throwing.
     */
    @Override
    public final boolean saveGeoAreas(final Context context, final List<GeoArea> geoAreas) {
        Boolean saveResult = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    StringBuilder query = new StringBuilder(insertQuery());
                    query.append(" (");
                    query.append("_geo_area_id");
                    query.append(",");
                    query.append("_geo_area_name");
                    query.append(",");
                    query.append("_geo_area_south_west_lat");
                    query.append(",");
                    query.append("_geo_area_south_west_lon");
                    query.append(",");
                    query.append("_geo_area_north_east_lat");
                    query.append(",");
                    query.append("_geo_area_north_east_lon");
                    query.append(",");
                    query.append("_geo_area_shape_type");
                    query.append(",");
                    query.append("_geo_area_type");
                    query.append(",");
                    query.append("_ng_flag");
                    query.append(",");
                    query.append("_created");
                    query.append(",");
                    query.append("_update_class");
                    query.append(",");
                    query.append("_modified");
                    query.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");

                    List<List<String>> itemList = new ArrayList<>();
                    for (GeoArea geoArea : geoAreas) {
                        List<String> column = new ArrayList<>();
                        column.add(String.valueOf(geoArea.areaId));
                        column.add(geoArea.name);
                        column.add(String.valueOf(geoArea.southWestLat));
                        column.add(String.valueOf(geoArea.southWestLon));
                        column.add(String.valueOf(geoArea.northEastLat));
                        column.add(String.valueOf(geoArea.northEastLon));
                        column.add(String.valueOf(geoArea.shapeType));
                        column.add(String.valueOf(geoArea.areaType));
                        // value of the _ng_flag column
                        column.add("1");
                        itemList.add(column);
                    }
                    bulkInsertInTransaction(query.toString(), itemList, GeoAreaDao.this.getClass().getCanonicalName());
                } catch (Exception e) {
                    Logger.logWriteError();
                    throw e;
                }
                return true;
            }
        }.executeWithRetry();
        // A null result from executeWithRetry counts as failure, so false is returned instead of
        // an unboxing NullPointerException.
        return saveResult != null && saveResult ? true : false;
    }

    @Override
    public final boolean clearGeoAreas(final Context context) {
        Boolean clearResult = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    deleteRows(null, null);
                } catch (Exception e) {
                    Logger.logWriteError();
                    throw e;
                }
                return true;
            }
        }.executeWithRetry();
        // Same null guard as saveGeoAreas: only a non-null true reports success.
        return clearResult != null && clearResult;
    }

    @Override
    public final List<GeoArea> getGeoAreasAt(final Context context, final Location location) {
        return (List<GeoArea>) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    return queryByLocation(location);
                } catch (Exception e) {
                    Logger.logReadError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    @Override
    public final boolean tableExists(final Context context) {
        Boolean tableExistsResult = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    return tableExists();
                } catch (Exception e) {
                    Logger.logReadError();
                    throw e;
                }
            }
        }.executeWithRetry();
        // A null result reads as "table absent" rather than throwing while unboxing.
        return tableExistsResult != null && tableExistsResult ? true : false;
    }

    @Override
    public final int getGeoAreaCount(final Context context) {
        return (Integer) new RetryExecutor() {
            @Override
            public final Object execute() {
                try {
                    return countNgFlagged();
                } catch (Exception e) {
                    Logger.logReadError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Reads only the first matching row; if no row matches, moveToFirst fails and null is
     * returned. The id is quoted by sqlEscapeString, so id 5 is written as '5'.
     */
    private GeoArea queryById(int id) {
        StringBuilder query = new StringBuilder(selectQuery());
        query.append(" WHERE ");
        query.append("_geo_area_id");
        query.append(" = ");
        query.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
        query.append(";");
        Cursor cursor = null;
        GeoArea result = null;
        try {
            cursor = rawQuery(query.toString());
            if (!cursor.moveToFirst()) {
                return result;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            return fromCursor(cursor);
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Selects areas with _geo_area_shape_type 2 whose corners strictly surround the point, with
     * the south-west corner below and west of it and the north-east corner above and east of it.
     * For lat 35.68, lon 139.76, a box from 35.6,139.7 to 35.7,139.8 matches, but a point lying
     * exactly on an edge does not, because every comparison is strict. The coordinates are written
     * into the SQL as Java double text, not bound. No match returns the empty list.
     */
    private List<GeoArea> queryByLocation(Location location) {
        StringBuilder query = new StringBuilder(selectQuery());
        query.append(" WHERE ");
        query.append("_geo_area_shape_type");
        query.append(" = 2 AND ");
        query.append("_geo_area_south_west_lat");
        query.append(" < ");
        query.append(location.getLatitude());
        query.append(" AND ");
        query.append("_geo_area_south_west_lon");
        query.append(" < ");
        query.append(location.getLongitude());
        query.append(" AND ");
        query.append("_geo_area_north_east_lat");
        query.append(" > ");
        query.append(location.getLatitude());
        query.append(" AND ");
        query.append("_geo_area_north_east_lon");
        query.append(" > ");
        query.append(location.getLongitude());
        query.append(";");
        List<GeoArea> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = rawQuery(query.toString());
            if (!cursor.moveToFirst()) {
                return result;
            }
            int numberOfRows = cursor.getCount();
            if (numberOfRows == 0) {
                return null;
            }
            // Walks exactly getCount rows from the first, advancing after each read so every row
            // is mapped once.
            for (int i = 0; i < numberOfRows; i++) {
                result.add(fromCursor(cursor));
                cursor.moveToNext();
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the row the cursor currently points at and does not move the cursor, so callers
     * position it first. tags and locations have no columns in this table and are always left
     * null.
     */
    private static GeoArea fromCursor(Cursor cursor) {
        GeoArea geoArea = new GeoArea();
        geoArea.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        geoArea.areaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
        geoArea.name = cursor.getString(cursor.getColumnIndex("_geo_area_name"));
        geoArea.southWestLat = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lat"));
        geoArea.southWestLon = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lon"));
        geoArea.northEastLat = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lat"));
        geoArea.northEastLon = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lon"));
        geoArea.shapeType = cursor.getInt(cursor.getColumnIndex("_geo_area_shape_type"));
        geoArea.areaType = cursor.getInt(cursor.getColumnIndex("_geo_area_type"));
        geoArea.tags = null;
        geoArea.locations = null;
        geoArea.createdAt = cursor.getString(cursor.getColumnIndex("_created"));
        geoArea.modifiedAt = cursor.getString(cursor.getColumnIndex("_modified"));
        geoArea.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        geoArea.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        return geoArea;
    }

    /**
     * flag starts as "1", so a query that returns no row counts as the table existing; otherwise
     * the first column of the first row decides, and only the exact text "1" gives true.
     */
    private boolean tableExists() {
        String flag = "1";
        Cursor cursor = null;
        try {
            cursor = rawQuery(tableExistsQuery());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                flag = cursor.getString(0);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag.equals("1");
    }

    /**
     * Counts rows whose _ng_flag is 1; an empty result gives 0. saveGeoAreas writes 1 for every row
     * it inserts.
     */
    private int countNgFlagged() {
        // Whole rows are selected only so that getCount can be read from the cursor.
        StringBuilder query = new StringBuilder(selectQuery());
        query.append(" WHERE ");
        query.append("_ng_flag");
        query.append(" = 1;");

        Cursor cursor = null;
        int count = 0;
        try {
            cursor = rawQuery(query.toString());
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
