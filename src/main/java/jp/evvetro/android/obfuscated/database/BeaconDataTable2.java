package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Table access for "pp_beacon_data". Product numbers are always stored and looked up in upper
 * case, so callers of updateDates get case-insensitive matching only when they go through it.
 */
public final class BeaconDataTable2 extends BaseTable {

    public BeaconDataTable2(SQLiteDatabase db) {
        super(db, "pp_beacon_data");
    }

    /**
     * Returns true unless the first row of the existence query holds something other than "1". An
     * empty result or any exception leaves the default "1", so a failed check still reports the
     * table as present.
     */
    public boolean tableExists() {
        Cursor cursor = null;
        String tableEnable = "1";
        try {
            cursor = rawQuery(tableExistsQuery());
            // moveToFirst already fails on an empty cursor, so the count test never changes the
            // outcome.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                tableEnable = cursor.getString(0);
            }
        } catch (Exception ex) {
            Logger.d();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tableEnable.equals("1");
    }

    /**
     * Insert multiple rows to table
     *
     * @param data
     *            Data to insert
     */
    public void insertAll(List<PpBeacon> data) {
        StringBuilder buffer = new StringBuilder(insertQuery());
        buffer.append(" (").append("_product_no").append(",").append("_name").append(",").append("_latitude").append(",").append("_longitude").append(",")
                .append("_property").append(",").append("_beaconkey").append(",").append("_hashkey").append(",").append("_beacon_date").append(",")
                .append("_server_date").append(",").append("_ng_flag").append(",").append("_created").append(",").append("_update_class").append(",").append("_modified").append(")");
        // Thirteen columns are listed but each record below supplies only ten values, ending with
        // "_ng_flag"; the last three placeholders are left to bulkInsert's binding.
        buffer.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        List<List<String>> list = new ArrayList<List<String>>();
        for (PpBeacon pb : data) {
            List<String> records = new ArrayList<String>();
            // Upper-cased with a fixed locale so that, for example, "i" becomes "I" on every
            // device and lookups by product number stay consistent.
            records.add(pb.productNo.toUpperCase(Locale.ENGLISH));
            records.add(pb.name);
            // Coordinates are written as text, and fromCursor reads them back with getDouble.
            records.add(String.valueOf(pb.latitude));
            records.add(String.valueOf(pb.longitude));
            records.add(pb.property);
            records.add(pb.beaconKey);
            records.add(pb.hashKey);
            records.add(pb.beaconDate);
            records.add(pb.serverDate);
            // Every inserted row gets "_ng_flag" set to 1.
            records.add("1");
            list.add(records);
        }
        this.bulkInsert(buffer.toString(), list, getClass().getCanonicalName());
    }

    /**
     * Update the beacon and server dates of the row with the same product number
     *
     * @param model
     *            Data to write
     * @return result of the update
     */
    public long updateDates(PpBeacon model) {
        ContentValues values = new ContentValues();

        // The same upper-cased value is both written and used as the match key, so the row's
        // product number never changes through this update.
        String productNo = model.productNo.toUpperCase(Locale.ENGLISH);
        values.put("_product_no", productNo);
        values.put("_beacon_date", model.beaconDate);
        values.put("_server_date", model.serverDate);

        StringBuilder bld = new StringBuilder();
        bld.append("_product_no").append(" = ?");

        String[] args = {productNo};

        // This is an update, not an insert: when no row matches, nothing is added.
        return this.updateValues(values, bld.toString(), args, getClass().getCanonicalName());
    }

    /**
     * Find a beacon by its product number
     *
     * @param productNo
     *            Product code
     * @return the beacon, or null if none was found
     */
    public PpBeacon findByProductNo(String productNo) {
        StringBuilder bld = new StringBuilder();
        bld.append(selectQuery());
        // String.valueOf turns a null argument into the text "null", which is then escaped and
        // compared as a literal.
        bld.append(" WHERE ").append("_product_no").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(productNo)));
        bld.append(";");

        Cursor cursor = null;
        PpBeacon data = null;
        try {
            cursor = rawQuery(bld.toString());

            // Only the first matching row is returned, even when several rows share the product
            // number.
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                data = fromCursor(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Find a beacon by its beacon key
     *
     * @param beaconKey
     *            beacon id
     * @return the beacon, or null if none was found
     */
    public PpBeacon findByBeaconKey(String beaconKey) {
        StringBuilder bld = new StringBuilder();
        bld.append(selectQuery());
        // As with the product number, a null key is searched as the literal text "null".
        bld.append(" WHERE ").append("_beaconkey").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(beaconKey)));
        bld.append(";");

        Cursor cursor = null;
        PpBeacon data = null;
        try {
            cursor = rawQuery(bld.toString());

            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                data = fromCursor(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Delete all
     */
    public void deleteAll() {
        // With no WHERE clause every row in the table is removed.
        StringBuilder bld = new StringBuilder();
        bld.append(deleteQuery());
        bld.append(";");

        SQLiteStatement statement = null;
        try {
            statement = super.getDatabase().compileStatement(bld.toString());
            statement.execute();
        }
        catch (SQLException e) {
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
     * Reads one row by column name; every listed column must be present in the selected result or
     * getColumnIndex gives -1 and the read fails.
     */
    private static PpBeacon fromCursor(Cursor cursor) {
        PpBeacon model = new PpBeacon();
        model.productNo = cursor.getString(cursor.getColumnIndex("_product_no"));
        model.name = cursor.getString(cursor.getColumnIndex("_name"));
        model.latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
        model.longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
        model.property = cursor.getString(cursor.getColumnIndex("_property"));
        model.beaconKey = cursor.getString(cursor.getColumnIndex("_beaconkey"));
        model.hashKey = cursor.getString(cursor.getColumnIndex("_hashkey"));
        model.beaconDate = cursor.getString(cursor.getColumnIndex("_beacon_date"));
        model.serverDate = cursor.getString(cursor.getColumnIndex("_server_date"));
        model.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        model.createdAt = cursor.getString(cursor.getColumnIndex("_created"));
        model.modifiedAt = cursor.getString(cursor.getColumnIndex("_modified"));
        model.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        model.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        return model;
    }
}
