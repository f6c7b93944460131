/*
 * Reads and writes rows of the beacon_data table through the helpers inherited from BaseTable.
 * insertBeacons turns each BeaconData into a row of eight strings and hands the batch to
 * bulkInsert, which appends the _created, _update_class and _modified values to fill the eleven
 * placeholders. findBeacon looks up one row by UUID, major and minor and maps each column back
 * onto a BeaconData. deleteAll empties the table with a compiled statement.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Database accessor for the beacon data table.
 * Provides queries for finding, inserting, and managing beacon registry entries.
 */
public final class BeaconDataTable extends BaseTable {

    public BeaconDataTable(SQLiteDatabase db) {
        // Fixes the table name used by every query builder inherited from BaseTable, so each
        // statement in this class targets beacon_data.
        super(db, "beacon_data");
    }

    /** Returns whether this table exists in sqlite_master (also true when no count row is returned). */
    public final boolean tableExists() {
        Cursor cursor = null;
        String count = "1";
        try {
            cursor = rawQuery(tableExistsQuery());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                count = cursor.getString(0);
            }
            // COUNT(*) is read as text, so a count of "1" yields true and a count such as "0"
            // yields false.
            return count.equals("1");
        } catch (Exception e) {
            Logger.d();
            // Errors are logged and rethrown unchanged, and the finally block still closes the
            // cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Bulk-insert a list of {@link BeaconData} records. */
    public final void insertBeacons(List<BeaconData> beaconList) {
        StringBuilder sql = new StringBuilder(insertQuery());
        sql.append(" (");
        // The column order must match the values: the first eight come from each row built below,
        // and the last three are appended by bulkInsert in exactly this order.
        sql.append("_beacon_uuid");       sql.append(",");
        sql.append("_major");             sql.append(",");
        sql.append("_minor");             sql.append(",");
        sql.append("_beacon_name");       sql.append(",");
        sql.append("_latitude");          sql.append(",");
        sql.append("_longitude");         sql.append(",");
        sql.append("_beacon_property");   sql.append(",");
        sql.append("_ng_flag");           sql.append(",");
        sql.append("_created");           sql.append(",");
        sql.append("_update_class");      sql.append(",");
        sql.append("_modified");          sql.append(")");
        // There are eleven placeholders: eight values from each row plus the three that bulkInsert
        // adds.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");

        List<List<String>> data = new ArrayList<List<String>>();
        for (BeaconData beacon : beaconList) {
            List<String> row = new ArrayList<String>();
            // The UUID is upper-cased with Locale.ENGLISH, so the stored form does not depend on
            // the device locale; for example, "abcd-ef01" is stored as "ABCD-EF01".
            row.add(beacon.beaconUuid.toUpperCase(Locale.ENGLISH));
            // Numbers are stored as text because bulkInsert binds every value with bindString; for
            // example, major 100 becomes "100".
            row.add(String.valueOf(beacon.major));
            row.add(String.valueOf(beacon.minor));
            row.add(beacon.beaconName);
            row.add(String.valueOf(beacon.latitude));
            row.add(String.valueOf(beacon.longitude));
            row.add(beacon.beaconProperty);
            // Each inserted row gets an _ng_flag of "1".
            row.add("1");
            data.add(row);
        }
        // The canonical class name is passed as the caller, and its toString() is written to
        // _update_class. bulkInsert runs without its own transaction, so unless a caller wraps
        // this call in one, a failure partway through leaves the earlier rows inserted.
        bulkInsert(sql.toString(), data, getClass().getCanonicalName());
    }

    /** Find a beacon by UUID + major + minor. Returns null if not found. */
    public final BeaconData findBeacon(String beaconUuid, String major, String minor) {
        StringBuilder sql = new StringBuilder(selectQuery());
        sql.append(" WHERE ");
        sql.append("_beacon_uuid"); sql.append(" = ?"); sql.append(" AND ");
        sql.append("_major");       sql.append(" = ?"); sql.append(" AND ");
        sql.append("_minor");       sql.append(" = ?"); sql.append(";");

        Cursor cursor = null;
        BeaconData result = null;
        try {
            // String.valueOf turns a null argument into the text "null", so the bind array never
            // holds a null.
            cursor = getDatabase().rawQuery(sql.toString(), new String[] {
                    String.valueOf(beaconUuid), String.valueOf(major), String.valueOf(minor)});
            // Only the first matching row is mapped, and any further matches are ignored.
            if (!cursor.moveToFirst()) return null;
            if (cursor.getCount() == 0) return null;

            result = new BeaconData();
            result.beaconUuid     = cursor.getString(cursor.getColumnIndex("_beacon_uuid"));
            result.major          = cursor.getInt   (cursor.getColumnIndex("_major"));
            result.minor          = cursor.getInt   (cursor.getColumnIndex("_minor"));
            result.beaconName     = cursor.getString(cursor.getColumnIndex("_beacon_name"));
            result.latitude       = cursor.getDouble(cursor.getColumnIndex("_latitude"));
            result.longitude      = cursor.getDouble(cursor.getColumnIndex("_longitude"));
            result.beaconProperty = cursor.getString(cursor.getColumnIndex("_beacon_property"));
            result.rowId          = cursor.getInt   (cursor.getColumnIndex("_id"));
            result.createdAt      = cursor.getString(cursor.getColumnIndex("_created"));
            result.modifiedAt     = cursor.getString(cursor.getColumnIndex("_modified"));
            result.ngFlag         = cursor.getInt   (cursor.getColumnIndex("_ng_flag"));
            result.updateClass    = cursor.getString(cursor.getColumnIndex("_update_class"));
            return result;
        } catch (Exception e) {
            // The exception is rethrown without logging, and the finally block closes the cursor
            // either way.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Delete all rows from this table. */
    public final void deleteAll() {
        // This builds "DELETE FROM beacon_data;" with no WHERE clause, so every row is removed.
        StringBuilder sql = new StringBuilder();
        sql.append(deleteQuery());
        sql.append(";");

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(sql.toString());
            stmt.execute();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
