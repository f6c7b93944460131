/*
 * Keeps report send logs in the "send_log_data" table, one row per ReportBase holding its encoded
 * URL, its session ID as the log type and a fault count. insert adds rows; getAll, findByType and
 * findById read them back into ReportBase objects; incrementFaultCount raises a row's count;
 * deleteFailedBefore and deleteById remove rows. Every method closes its cursor or statement in a
 * finally block and passes exceptions on to the caller.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.ReportBase;

public final class SendLogTable extends BaseTable {

    public SendLogTable(SQLiteDatabase db) {
        super(db, "send_log_data");
    }

    /**
     * Insert a send log row
     * 
     * @param reportData
     *            Model object
     * @return result of the insert
     */
    public long insert(ReportBase reportData) {
        ContentValues contentVal = new ContentValues();
        // The model's fields map to columns by position rather than by name: sessionId is stored
        // as the log type, and state is stored as the fault count.
        contentVal.put("_send_log", reportData.encodedUrl);
        contentVal.put("_send_log_type", reportData.sessionId);
        contentVal.put("_send_log_fault_count", Integer.valueOf(reportData.state));
        // Inserts through the BaseTable helper, with this class's canonical name passed as the
        // last argument.
        return this.insertValues(contentVal, getClass().getCanonicalName());
    }

    /**
     * Get all records from database and return a list
     * 
     * @return a list of all rows, empty if the table is empty
     */
    public ArrayList<ReportBase> getAll() {
        StringBuilder bld = new StringBuilder();
        bld.append(selectQuery());
        bld.append(";");

        Cursor cursor = null;
        ArrayList<ReportBase> dataList = new ArrayList<>();
        try {
            cursor = rawQuery(bld.toString());

            // A table with no rows makes moveToFirst false, so the caller gets an empty list, not
            // null.
            if (cursor.moveToFirst()) {
                int countColumn = cursor.getCount();
                if (countColumn == 0) {
                    return null;
                }
                // The loop runs once per row, and moveToNext moves to the next one. This is the
                // only reader that fills state from the fault count column.
                for (int i = 0; i < countColumn; i++) {
                    ReportBase data = new ReportBase();
                    data.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    data.encodedUrl = cursor.getString(cursor.getColumnIndex("_send_log"));
                    data.sessionId = cursor.getString(cursor.getColumnIndex("_send_log_type"));
                    data.state = cursor.getInt(cursor.getColumnIndex("_send_log_fault_count"));
                    dataList.add(data);
                    cursor.moveToNext();
                }
            } else {
                return dataList;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Get the records of the given log type, or all records when the type is empty
     * 
     * @return a list of the matching rows, or null if there are none
     */
    public List<ReportBase> findByType(String sendLogType) {
        StringBuilder bld = new StringBuilder();
        bld.append("SELECT ");
        // The fault count column is not selected here, so the state field of each result keeps
        // whatever ReportBase sets it to.
        bld.append("_id").append(",").append("_send_log").append(",").append("_send_log_type");
        bld.append(" FROM ").append(getTableName());
        // A null or empty type leaves off the WHERE clause, so every row is returned.
        // sqlEscapeString quotes the type, so a value such as it's becomes 'it''s'.
        if (!TextUtils.isEmpty(sendLogType)) {
            bld.append(" WHERE ").append("_send_log_type").append("=").append(DatabaseUtils.sqlEscapeString(sendLogType));
        }
        bld.append(";");

        Cursor cursor = null;
        // This stays null unless a row matches, so the result is null for no matches and never an
        // empty list.
        List<ReportBase> dataList = null;
        try {
            cursor = rawQuery(bld.toString());

            if (cursor.moveToFirst()) {
                int countColumn = cursor.getCount();
                if (countColumn == 0) {
                    return null;
                }
                dataList = new ArrayList<>();
                for (int i = 0; i < countColumn; i++) {
                    ReportBase data = new ReportBase();
                    data.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    data.encodedUrl = cursor.getString(cursor.getColumnIndex("_send_log"));
                    data.sessionId = cursor.getString(cursor.getColumnIndex("_send_log_type"));
                    dataList.add(data);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Get the record with the given row ID
     * 
     * @return the row, or null if none was found
     */
    public ReportBase findById(long id) {
        StringBuilder bld = new StringBuilder();
        bld.append("SELECT ").append("_id").append(",").append("_send_log").append(",").append("_send_log_type");
        bld.append(" FROM ").append(getTableName());
        // The id is a long and is appended directly, with no quotes.
        bld.append(" WHERE ").append("_id").append("=").append(id);
        bld.append(";");

        Cursor cursor = null;
        // If no row has the id, moveToFirst is false and the method returns null.
        ReportBase data = null;
        try {
            cursor = rawQuery(bld.toString());

            if (cursor.moveToFirst()) {
                int countColumn = cursor.getCount();
                if (countColumn == 0) {
                    return null;
                }
                data = new ReportBase();
                data.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                data.encodedUrl = cursor.getString(cursor.getColumnIndex("_send_log"));
                data.sessionId = cursor.getString(cursor.getColumnIndex("_send_log_type"));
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
     * Increment fault count by given report ID
     * 
     * @param reportId
     *            Row ID of table
     */
    public void incrementFaultCount(long reportId) {
        StringBuilder bld = new StringBuilder(updateQuery());
        // The new count comes from the stored value, so a row with count 2 becomes 3. An id with
        // no row updates nothing.
        bld.append(" SET ").append("_send_log_fault_count").append("=").append("_send_log_fault_count").append("+ 1");
        bld.append(" WHERE ").append("_id").append(" = '").append(reportId).append("';");

        SQLiteStatement statement = null;
        try {
            statement = super.getDatabase().compileStatement(bld.toString());
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Delete rows created at or before the given date whose fault count reached the given number
     *
     * @param date
     *            creation date time limit
     * @param count
     *            minimum fault count
     */
    public void deleteFailedBefore(String date, int count) {
        StringBuilder bld = new StringBuilder(deleteQuery());
        // The date is wrapped in quotes and compared as text with _created, so it must use the
        // same format as the stored values for the <= test to follow time order. For example,
        // count 3 removes rows created on or before the date whose fault count is 3 or more.
        bld.append(" WHERE ").append("_created").append(" <= '").append(date).append("' AND ").append("_send_log_fault_count").append(" >= ").append(count).append(
                ";");

        SQLiteStatement statement = null;
        try {
            statement = super.getDatabase().compileStatement(bld.toString());
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Delete by ID
     * 
     * @param reportId
     *            Report ID
     */
    public void deleteById(long reportId) {
        StringBuilder bld = new StringBuilder(deleteQuery());
        // The id is bound as a long through the ? placeholder.
        bld.append(" WHERE ").append("_id").append(" = ?;");

        SQLiteStatement statement = null;
        try {
            statement = super.getDatabase().compileStatement(bld.toString());
            statement.bindLong(1, reportId);
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

}
