/*
 * Stores and reads rows of the beacon_tag_data table. insertTags maps each BeaconTag to five
 * strings and passes them to bulkInsert, which appends _created, _update_class and _modified to
 * fill the eight placeholders. findTags selects rows by a caller-chosen column using
 * case-insensitive comparison and maps them back onto BeaconTag objects. deleteByKind removes the
 * rows whose _beacon_kind equals the given text.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.BeaconTag;

/**
 * Database accessor for the beacon_tag_data table.
 * Stores tags associated with a registered beacon.
 */
public final class BeaconTagDataTable extends BaseTable {

    public BeaconTagDataTable(SQLiteDatabase db) {
        super(db, "beacon_tag_data");
    }

    /** Bulk-insert a list of {@link BeaconTag} records. */
    public final void insertTags(List<BeaconTag> tagList) {
        List<List<String>> data = new ArrayList<List<String>>();
        for (BeaconTag tag : tagList) {
            List<String> row = new ArrayList<String>();
            // beaconDataId is upper-cased with Locale.ENGLISH before it is stored; for example,
            // "ab12" becomes "AB12".
            row.add(tag.beaconDataId.toUpperCase(Locale.ENGLISH));
            row.add(tag.tagId);
            row.add(tag.tagName);
            row.add(tag.kind);
            // New tags are always written with an _ng_flag of "1".
            row.add("1");
            data.add(row);
        }
        StringBuilder sql = new StringBuilder(insertQuery());
        sql.append(" (");
        sql.append("_beacon_data_id");   sql.append(",");
        sql.append("_beacon_tag_id");    sql.append(",");
        sql.append("_beacon_tag_name");  sql.append(",");
        sql.append("_beacon_kind");      sql.append(",");
        sql.append("_ng_flag");          sql.append(",");
        sql.append("_created");          sql.append(",");
        sql.append("_update_class");     sql.append(",");
        sql.append("_modified");         sql.append(") ");
        // There are eight placeholders: five values from each row plus the three that bulkInsert
        // appends, in the column order listed above.
        sql.append(" VALUES(?,?,?,?,?,?,?,?);");
        bulkInsert(sql.toString(), data, getClass().getCanonicalName());
    }

    /**
     * Find all tags whose given column equals the value (case-insensitive).
     * Returns an empty list if the cursor is empty, or null if it reports no rows.
     */
    public final List<BeaconTag> findTags(String column, String tagValue) {
        StringBuilder sql = new StringBuilder(selectQuery());
        sql.append(" WHERE ");
        // The column name is placed into the SQL text, so it has to be one of this table's column
        // names; only the value is bound. COLLATE nocase folds ASCII letters, so "Abc" matches a
        // stored "abc".
        sql.append(column); sql.append(" = ?"); sql.append(" COLLATE nocase;");

        Cursor cursor = null;
        List<BeaconTag> result = new ArrayList<BeaconTag>();
        try {
            // A null tagValue becomes the text "null" through String.valueOf.
            cursor = getDatabase().rawQuery(sql.toString(), new String[] {String.valueOf(tagValue)});
            // A cursor with no rows makes moveToFirst return false, and the method returns the
            // still-empty list.
            if (!cursor.moveToFirst()) return result;

            int count = cursor.getCount();
            if (count == 0) return null;

            // The loop walks exactly getCount rows, starting from the row that moveToFirst
            // selected and advancing after each one is mapped.
            for (int i = 0; i < count; i++) {
                BeaconTag tag = new BeaconTag();
                tag.beaconDataId = cursor.getString(cursor.getColumnIndex("_beacon_data_id"));
                tag.tagId        = cursor.getString(cursor.getColumnIndex("_beacon_tag_id"));
                tag.tagName      = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"));
                tag.kind         = cursor.getString(cursor.getColumnIndex("_beacon_kind"));
                tag.rowId        = cursor.getInt  (cursor.getColumnIndex("_id"));
                tag.createdAt    = cursor.getString(cursor.getColumnIndex("_created"));
                tag.modifiedAt   = cursor.getString(cursor.getColumnIndex("_modified"));
                tag.ngFlag       = cursor.getInt  (cursor.getColumnIndex("_ng_flag"));
                tag.updateClass  = cursor.getString(cursor.getColumnIndex("_update_class"));
                result.add(tag);
                // The cursor must advance here; without this step every loop pass would read the
                // first row again.
                cursor.moveToNext();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** Delete all tags whose kind equals the given string. */
    public final void deleteByKind(String kind) {
        // This builds "DELETE FROM beacon_tag_data WHERE _beacon_kind=?;" with the kind as its
        // only parameter.
        StringBuilder sql = new StringBuilder(deleteQuery());
        sql.append(" WHERE ");
        sql.append("_beacon_kind");
        // This is an exact equality match, not a LIKE pattern.
        sql.append("=?;");

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(sql.toString());
            // A null kind is bound as the text "null" through String.valueOf.
            stmt.bindString(1, String.valueOf(kind));
            stmt.execute();
        } catch (Exception e) {
            // The exception is rethrown as is, and the finally block still closes the statement.
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
