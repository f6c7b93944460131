/*
 * Reads and writes the wifi_data table through helpers inherited from BaseTable, which supplies
 * the database, the table name and the insert and delete statements. Inserts turn each
 * LocationEntry into a row of string parameters and pass all rows to bulkInsertInTransaction in
 * one call. Both lookups build the same LEFT JOIN against wifi_tag_data, filtered on _ng_flag = 1
 * and an IN list of escaped literals. They fold the joined rows into one LocationEntry per
 * _wifi_id with its tags attached. The count methods compile a single-value query and read it with
 * simpleQueryForLong, and every read closes its cursor or statement in a finally block.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.model.StringRecord;

public final class WifiDataDao extends BaseTable {
    
    public WifiDataDao(SQLiteDatabase pSqliteDb) {
        super(pSqliteDb, "wifi_data");
    }

    /*
     * table wifi_data
     */
    public final void insertWifiData(List<LocationEntry> pData) {

        // The eight values built below line up with the first eight columns named here, in order,
        // ending with "1" for _ng_flag.
        String insertSql = insertQuery() + " (" + "_wifi_id" + "," +
                "_wifi_uuid" + "," + "_bssid" + "," +
                "_wifi_name" + "," + "_latitude" + "," +
                "_longitude" + "," + "_visibility" + "," +
                "_ng_flag" + "," + "_created" + "," +
                "_update_class" + "," + "_modified" + ")"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?);";

        List<List<String>> paramaters = new ArrayList<List<String>>();
        List<String> tmp;

        // One parameter list per entry, in the column order above; every inserted row gets
        // _ng_flag "1", the value that all reads in this class filter on.
        for (LocationEntry le : pData) {
            tmp = new ArrayList<String>();

            tmp.add(le.wifiId);
            tmp.add(le.wifiUuid);
            tmp.add(le.bssid);
            tmp.add(le.wifiName);
            tmp.add(le.latitude);
            tmp.add(le.longitude);
            tmp.add(le.visibility);
            tmp.add("1");

            paramaters.add(tmp);
        }

        // The whole list is written in one call, and an empty pData still reaches it with no
        // parameter rows.
        bulkInsertInTransaction(insertSql, paramaters, getClass().getCanonicalName());
    }

    /**
     * Looks up the wifi rows whose _bssid is in pBssidList and returns them keyed by _wifi_id, not
     * by BSSID, each with the tags joined from wifi_tag_data. Only rows with _ng_flag = 1 are
     * read, so a BSSID with no such row is simply absent from the map.
     */
    public final HashMap<String, LocationEntry> getWifiDataByBssids(List<String> pBssidList) {
        StringBuilder sql = new StringBuilder();

        String table_wifi_data = "wifi_data";
        String table_wifi_tag = "wifi_tag_data";

        sql.append("SELECT ");

        // Only _wifi_id is qualified, because both tables have that column; the bare columns
        // resolve to whichever table holds them, and the two tag columns come from wifi_tag_data.
        // The aliases are the names read back through getColumnIndex below.
        sql.append(table_wifi_data).append(".").append("_wifi_id").append(" as wifi_id,");
        sql.append("_bssid").append(" as bssid,");
        sql.append("_wifi_uuid").append(" as ssid,");
        sql.append("_wifi_name").append(" as wifi_name,");
        sql.append("_latitude").append(" as latitude,");
        sql.append("_longitude").append(" as longitude,");
        sql.append("_wifi_tag_id").append(" as wifi_tag_id,");
        sql.append("_wifi_tag_name").append(" as wifi_tag_name");

        sql.append(" FROM ").append(table_wifi_data);
        // The LEFT JOIN keeps a wifi row that has no tags, giving it null tag columns, and repeats
        // a wifi row once for each tag it has.
        sql.append(" LEFT JOIN ").append(table_wifi_tag).append(" on ");
        sql.append(table_wifi_data).append(".").append("_wifi_id");
        sql.append("=").append(table_wifi_tag).append(".").append("_wifi_id");
        sql.append(" WHERE ");
        sql.append(table_wifi_data).append(".").append("_ng_flag");
        sql.append(" = 1");

        sql.append(" AND ");
        sql.append(table_wifi_data).append(".").append("_bssid");
        sql.append(" IN (");
        // sqlEscapeString wraps each BSSID in single quotes and doubles any quote inside it, so
        // aa:bb and cc:dd give IN ('aa:bb','cc:dd' ).
        List<String> escapedBssidList = new ArrayList<String>(pBssidList.size());
        for (String bssid : pBssidList) {
            String escapedBssid = DatabaseUtils.sqlEscapeString(bssid);
            escapedBssidList.add(escapedBssid);
        }
        sql.append(TextUtils.join(",", escapedBssidList));
        sql.append(" )");

        Cursor cur = null;

        HashMap<String, LocationEntry> resultMap = new HashMap<String, LocationEntry>();

        try {
            new StringBuilder("PPWifiDataDAO#getWifiDataJoinWifiTagDataByBssidList sql:").append(sql.toString())
                    .toString();
            Logger.debug();
            // No bind arguments are passed because the values are already inlined as quoted
            // literals.
            cur = getDatabase().rawQuery(sql.toString(), null);

            LocationEntry le = null;
            StringRecord wifiTagEntry = null;

            String tmp_wifi_id;
            String tmp_wifi_tag_id;

            // Rows for the same wifi id are merged. The first row creates the entry from its wifi
            // columns, and every row, that first one included, may add one tag. For example, a
            // wifi with tags t1 and t2 arrives as two rows and yields one entry with two tags.
            if (cur.moveToFirst()) {
                do {
                    tmp_wifi_id = cur.getString(cur.getColumnIndex("wifi_id"));
                    le = resultMap.get(tmp_wifi_id);
                    if (le == null) {
                        le = new LocationEntry();
                        le.wifiId = tmp_wifi_id;
                        le.bssid = cur.getString(cur.getColumnIndex("bssid"));
                        le.wifiUuid = cur.getString(cur.getColumnIndex("ssid"));

                        le.wifiName = cur.getString(cur.getColumnIndex("wifi_name"));
                        le.latitude = cur.getString(cur.getColumnIndex("latitude"));
                        le.longitude = cur.getString(cur.getColumnIndex("longitude"));
                        le.entryType = 1;

                        resultMap.put(tmp_wifi_id, le);
                    }

                    // The tag list is created even when no tag follows, so every returned entry
                    // has a non-null tags list.
                    if (le.tags == null) {
                        le.tags = new ArrayList<StringRecord>();
                    }

                    tmp_wifi_tag_id = cur.getString(cur.getColumnIndex("wifi_tag_id"));
                    // A null tag id means the LEFT JOIN found no tag for this wifi, so nothing is
                    // added and the list stays empty.
                    if (tmp_wifi_tag_id != null) {
                        wifiTagEntry = new StringRecord();
                        wifiTagEntry.key = tmp_wifi_id;
                        wifiTagEntry.value = tmp_wifi_tag_id;
                        // Each tag record holds the wifi id as key, the tag id as value and the
                        // tag name as type, the same mapping that insertWifiTags in WifiTagDao
                        // writes to the columns.
                        wifiTagEntry.type = cur.getString(cur.getColumnIndex("wifi_tag_name"));
                        le.tags.add(wifiTagEntry);
                    }
                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block closes the cursor either
            // way.
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return resultMap;
    }

    /**
     * Returns true unless the query's first row has a first column other than "1". Because flag
     * starts as "1", an empty result or a failed query, which is only logged, also returns true.
     */
    public final boolean tableExists() {
        String flag = "1";

        Cursor cursor = null;
        try {
            cursor = rawQuery(tableExistsQuery());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                flag = cursor.getString(0);
            }

        } catch (Exception e) {
            Logger.error();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag.equals("1");
    }

    /**
     * Counts the rows in this table with _ng_flag = 1, the same rows the lookups return;
     * simpleQueryForLong reads the single COUNT value, which is 0 for an empty table.
     */
    public final long countNgFlagged() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) ");
        sql.append("FROM ").append(getTableName());
        sql.append(" WHERE ").append("_ng_flag").append(" = 1");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sql.toString());
            return statement.simpleQueryForLong();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * NGフラグが1で、緯度・経度がそれぞれいずれかの範囲に入るWi-Fiデータの件数を返す
     * @param pLatitudes 緯度の範囲(下限, 上限)のリスト
     * @param pLongitudes 経度の範囲(下限, 上限)のリスト
     * @return 件数
     */
    public final long countInLatLonRange(List<Pair<Double, Double>> pLatitudes,
            List<Pair<Double, Double>> pLongitudes) {
        // The query takes the form _ng_flag = 1 AND (latitude ranges joined by OR) AND (longitude
        // ranges joined by OR). A row counts when its latitude falls in any one range and its
        // longitude falls in any one range, with both bounds inclusive. Both lists must be
        // non-empty, or a bracket group is left with no condition in it.
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ").append(" count(1) FROM ").append("wifi_data")
                .append(" WHERE ").append("_ng_flag").append(" = 1").append(" AND (");

        List<String> latitudeBetweenList = new ArrayList<String>();

        StringBuilder latitudeBetween = null;
        // Pair (35.0, 36.0) appends as _latitude BETWEEN 35.0 AND 36.0, and a second pair (34.0,
        // 34.5) adds OR _latitude BETWEEN 34.0 AND 34.5. first is the lower bound: if it exceeds
        // second, BETWEEN matches nothing.
        for (Pair<Double, Double> latPair : pLatitudes) {
            latitudeBetween = new StringBuilder();
            latitudeBetween.append("_latitude").append(" BETWEEN ").append(latPair.first);
            latitudeBetween.append(" AND ").append(latPair.second);
            latitudeBetweenList.add(latitudeBetween.toString());
        }

        sql.append(TextUtils.join(" OR ", latitudeBetweenList));

        sql.append(" ) AND ( ");
        List<String> longitudeBetweenList = new ArrayList<String>();
        StringBuilder longitudeBetween = null;

        // Built the same way as the latitude group, with first as the lower and second as the
        // upper longitude.
        for (Pair<Double, Double> lonPair : pLongitudes) {
            longitudeBetween = new StringBuilder();
            longitudeBetween.append("_longitude").append(" BETWEEN ").append(lonPair.first);
            longitudeBetween.append(" AND ").append(lonPair.second);
            longitudeBetweenList.add(longitudeBetween.toString());
        }

        sql.append(TextUtils.join(" OR ", longitudeBetweenList));
        sql.append(" )");

        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sql.toString());
            return statement.simpleQueryForLong();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Runs the statement from deleteQuery(), terminated with a semicolon. SQLException and any
     * other exception are both rethrown after the statement is closed.
     */
    public final void deleteAll() {
        StringBuilder sql = new StringBuilder();

        sql.append(deleteQuery()).append(";");

        SQLiteStatement statement = null;

        try {
            statement = getDatabase().compileStatement(sql.toString());
            statement.execute();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Uses the same query and row merging as getWifiDataByBssids, but the IN list filters on
     * wifi_data._wifi_id. Each requested id that has a row with _ng_flag = 1 appears as a key of
     * the result.
     */
    public final HashMap<String, LocationEntry> getWifiDataByIds(List<String> pWifiIds) {
        StringBuilder sql = new StringBuilder();

        String table_wifi_data = "wifi_data";
        String table_wifi_tag = "wifi_tag_data";

        sql.append("SELECT ");

        sql.append(table_wifi_data).append(".").append("_wifi_id").append(" as wifi_id,");
        sql.append("_bssid").append(" as bssid,");
        sql.append("_wifi_uuid").append(" as ssid,");
        sql.append("_wifi_name").append(" as wifi_name,");
        sql.append("_latitude").append(" as latitude,");
        sql.append("_longitude").append(" as longitude,");
        sql.append("_wifi_tag_id").append(" as wifi_tag_id,");
        sql.append("_wifi_tag_name").append(" as wifi_tag_name");

        sql.append(" FROM ").append(table_wifi_data);
        sql.append(" LEFT JOIN ").append(table_wifi_tag).append(" on ");
        sql.append(table_wifi_data).append(".").append("_wifi_id");
        sql.append("=").append(table_wifi_tag).append(".").append("_wifi_id");
        sql.append(" WHERE ");
        sql.append(table_wifi_data).append(".").append("_ng_flag");
        sql.append(" = 1");

        sql.append(" AND ");
        sql.append(table_wifi_data).append(".").append("_wifi_id");
        sql.append(" IN (");
        // Ids are quoted by sqlEscapeString like the BSSIDs, so 12 becomes '12'.
        List<String> escapedWifiIdList = new ArrayList<String>(pWifiIds.size());
        for (String wifi_id : pWifiIds) {
            String escaped = DatabaseUtils.sqlEscapeString(wifi_id);
            escapedWifiIdList.add(escaped);
        }
        sql.append(TextUtils.join(",", escapedWifiIdList));
        sql.append(" )");

        Cursor cur = null;

        HashMap<String, LocationEntry> resultMap = new HashMap<String, LocationEntry>();

        try {
            cur = getDatabase().rawQuery(sql.toString(), null);

            LocationEntry le = null;
            StringRecord wifiTagEntry = null;

            String tmp_wifi_id;

            if (cur.moveToFirst()) {
                do {
                    // The first row seen for a wifi id fills the entry, and later rows for the
                    // same id only contribute tags.
                    tmp_wifi_id = cur.getString(cur.getColumnIndex("wifi_id"));
                    le = resultMap.get(tmp_wifi_id);
                    if (le == null) {
                        le = new LocationEntry();
                        le.wifiId = tmp_wifi_id;
                        le.bssid = cur.getString(cur.getColumnIndex("bssid"));
                        le.wifiUuid = cur.getString(cur.getColumnIndex("ssid"));

                        le.wifiName = cur.getString(cur.getColumnIndex("wifi_name"));
                        le.latitude = cur.getString(cur.getColumnIndex("latitude"));
                        le.longitude = cur.getString(cur.getColumnIndex("longitude"));
                        le.entryType = 1;

                        resultMap.put(tmp_wifi_id, le);
                    }

                    if (le.tags == null) {
                        le.tags = new ArrayList<StringRecord>();
                    }

                    // As in getWifiDataByBssids, a wifi row with no tag (null tag columns from the
                    // LEFT JOIN) adds no tag entry, leaving an empty tag list.
                    wifiTagEntry = new StringRecord();
                    wifiTagEntry.key = tmp_wifi_id;
                    wifiTagEntry.value = cur.getString(cur.getColumnIndex("wifi_tag_id"));
                    wifiTagEntry.type = cur.getString(cur.getColumnIndex("wifi_tag_name"));
                    if (wifiTagEntry.value != null) {
                        le.tags.add(wifiTagEntry);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return resultMap;
    }
}
