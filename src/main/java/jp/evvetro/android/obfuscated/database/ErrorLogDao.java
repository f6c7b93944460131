/*
 * Stores error reports as rows of the "error_log_data" table and reads them back as ErrorLog
 * objects. insertErrorLog writes one row per report, while findIdByErrorMessage,
 * incrementDuplicateCount and incrementSendFaultCount locate an existing row and bump its counters
 * in place. getAll returns every row, each with buildUrl already called, and deleteById,
 * deleteOldest, deleteExpired and countAll size and trim the table. Each method that opens a
 * SQLiteStatement or Cursor closes it in a finally block, and failures are rethrown to the caller,
 * most of them after a Logger.logDatabaseError call.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import jp.evvetro.android.obfuscated.model.ErrorLog;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * The table name handed to BaseTable here is what getTableName returns when the subqueries and
 * SELECTs below name the table.
 */
public final class ErrorLogDao extends BaseTable {
    public ErrorLogDao(SQLiteDatabase database) {
        super(database, "error_log_data");
    }

    /**
     * Maps each ErrorLog field to its column, so a new column needs a put here and a matching read
     * in getAll. The state field lands in _send_log_fault_count, so a row starts with whatever
     * fault count the caller set rather than zero. _id is not written; insertValues also receives
     * this class's canonical name.
     */
    public final void insertErrorLog(ErrorLog errorLog) {
        ContentValues values = new ContentValues();
        values.put("_send_log_fault_count", errorLog.state);
        values.put("_duplicate_log_count", errorLog.duplicateCount);
        values.put("_sdk_version", errorLog.version);
        values.put("_random", errorLog.random);
        values.put("_app_key", errorLog.appKey);
        values.put("_pp_uuid", errorLog.checkpoint);
        values.put("_package_name", errorLog.cpApp);
        values.put("_log_create_time", errorLog.cpTime);
        values.put("_log_create_date", errorLog.cpDate);
        values.put("_sdk_version_code", errorLog.tccm);
        values.put("_location_state", errorLog.locationPm);
        values.put("_sdk_push_state", errorLog.sdkPushPm);
        values.put("_bluetooth_state", errorLog.bluetoothPm);
        values.put("_wifi_state", errorLog.wifiPm);
        values.put("_network_state", errorLog.networkState);
        values.put("_sdk_started", errorLog.sdkStarted);
        values.put("_beacon_started", errorLog.beaconStarted);
        values.put("_geo_started", errorLog.geoAreaStarted);
        values.put("_wifi_started", errorLog.wifiStarted);
        values.put("_total_storage", errorLog.totalStorageCapacity);
        values.put("_free_storage", errorLog.freeStorageCapacity);
        values.put("_stack_trace", errorLog.stackTrace);
        values.put("_error_code", errorLog.errorCode);
        values.put("_error_name", errorLog.errorName);
        values.put("_error_message", errorLog.errorMessage);
        insertValues(values, getClass().getCanonicalName());
    }

    /**
     * Adds one to _send_log_fault_count with SQL arithmetic on the stored value, so no prior read
     * of the row is needed. The id is appended as a quoted literal: id 42 yields "... SET
     * _send_log_fault_count=_send_log_fault_count+ 1 WHERE _id = '42';". An UPDATE that matches no
     * row changes nothing and raises no error.
     */
    public final void incrementSendFaultCount(long id) {
        StringBuilder query = new StringBuilder(updateQuery());
        query.append(" SET ");
        query.append("_send_log_fault_count");
        query.append("=");
        query.append("_send_log_fault_count");
        query.append("+ 1");
        query.append(" WHERE ");
        query.append("_id");
        query.append(" = '");
        query.append(id);
        query.append("';");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(query.toString());
            statement.execute();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            // Rethrown after logging so the caller still sees the failure; the finally block
            // closes the statement either way.
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Same counter update as incrementSendFaultCount but on _duplicate_log_count, and it takes an
     * int id, the type findIdByErrorMessage returns.
     */
    public final void incrementDuplicateCount(int id) {
        StringBuilder query = new StringBuilder(updateQuery());
        query.append(" SET ");
        query.append("_duplicate_log_count");
        query.append("=");
        query.append("_duplicate_log_count");
        query.append("+ 1");
        query.append(" WHERE ");
        query.append("_id");
        query.append(" = '");
        query.append(String.valueOf(id));
        query.append("';");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(query.toString());
            statement.execute();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Unlike the update methods, the id is bound with bindLong rather than written into the SQL,
     * so the statement text is identical for every id. Failures here are rethrown without logging.
     */
    public final void deleteById(long id) {
        StringBuilder query = new StringBuilder(deleteQuery());
        query.append(" WHERE ");
        query.append("_id");
        query.append(" = ?");
        query.append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(query.toString());
            statement.bindLong(1, id);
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
     * Removes the single row with the smallest _created value by picking its _id in a subquery, so
     * the DELETE itself needs no ORDER BY or LIMIT clause. On an empty table the subquery is empty
     * and nothing is deleted; if several rows share the smallest _created, only the one the
     * subquery returns first goes.
     */
    public final void deleteOldest() {
        StringBuilder query = new StringBuilder(deleteQuery());
        query.append(" WHERE ");
        query.append("_id");
        query.append(" IN (");
        query.append("SELECT ");
        query.append("_id");
        query.append(" FROM ");
        query.append(getTableName());
        query.append(" ORDER BY ");
        query.append("_created");
        query.append(" ASC LIMIT 1)");
        query.append(";");
        try {
            getDatabase().execSQL(query.toString());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes rows that are both at or before date and have at least count send faults; with count
     * 3, a row with 2 faults survives however old it is. date passes through String.valueOf and
     * sqlEscapeString, so a null date becomes the quoted text 'null' and quotes inside it cannot
     * end the literal.
     */
    public final void deleteExpired(String date, int count) {
        StringBuilder query = new StringBuilder(deleteQuery());
        query.append(" WHERE ");
        query.append("_created");
        query.append(" <= ");
        query.append(DatabaseUtils.sqlEscapeString(String.valueOf(date)));
        query.append(" AND ");
        query.append("_send_log_fault_count");
        query.append(" >= ");
        query.append(count);
        query.append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(query.toString());
            statement.execute();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Reads every row into an ErrorLog, stepping with moveToNext exactly getCount times from the
     * first row. An empty table fails moveToFirst and returns the empty list.
     */
    public final ArrayList<ReportBase> getAll() {
        StringBuilder query = new StringBuilder(selectQuery());
        query.append(";");
        Cursor cursor = null;
        ArrayList<ReportBase> result = new ArrayList<>();
        try {
            cursor = rawQuery(query.toString());
            if (!cursor.moveToFirst()) {
                return result;
            }
            int count = cursor.getCount();
            if (count == 0) {
                return null;
            }
            for (int i = 0; i < count; i++) {
                ErrorLog errorLog = new ErrorLog();
                // rowId comes from _id, a column insertErrorLog does not write; it is the key that
                // deleteById and the increment methods take.
                errorLog.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                errorLog.state = cursor.getInt(cursor.getColumnIndex("_send_log_fault_count"));
                errorLog.duplicateCount = cursor.getInt(cursor.getColumnIndex("_duplicate_log_count"));
                errorLog.version = cursor.getString(cursor.getColumnIndex("_sdk_version"));
                errorLog.random = cursor.getString(cursor.getColumnIndex("_random"));
                errorLog.appKey = cursor.getString(cursor.getColumnIndex("_app_key"));
                errorLog.checkpoint = cursor.getString(cursor.getColumnIndex("_pp_uuid"));
                errorLog.cpApp = cursor.getString(cursor.getColumnIndex("_package_name"));
                errorLog.cpTime = cursor.getString(cursor.getColumnIndex("_log_create_time"));
                errorLog.cpDate = cursor.getString(cursor.getColumnIndex("_log_create_date"));
                errorLog.tccm = cursor.getString(cursor.getColumnIndex("_sdk_version_code"));
                errorLog.locationPm = cursor.getString(cursor.getColumnIndex("_location_state"));
                errorLog.sdkPushPm = cursor.getString(cursor.getColumnIndex("_sdk_push_state"));
                errorLog.bluetoothPm = cursor.getString(cursor.getColumnIndex("_bluetooth_state"));
                errorLog.wifiPm = cursor.getString(cursor.getColumnIndex("_wifi_state"));
                errorLog.networkState = cursor.getString(cursor.getColumnIndex("_network_state"));
                errorLog.sdkStarted = cursor.getString(cursor.getColumnIndex("_sdk_started"));
                errorLog.beaconStarted = cursor.getString(cursor.getColumnIndex("_beacon_started"));
                errorLog.geoAreaStarted = cursor.getString(cursor.getColumnIndex("_geo_started"));
                errorLog.wifiStarted = cursor.getString(cursor.getColumnIndex("_wifi_started"));
                errorLog.totalStorageCapacity = cursor.getString(cursor.getColumnIndex("_total_storage"));
                errorLog.freeStorageCapacity = cursor.getString(cursor.getColumnIndex("_free_storage"));
                errorLog.stackTrace = cursor.getString(cursor.getColumnIndex("_stack_trace"));
                errorLog.errorCode = cursor.getString(cursor.getColumnIndex("_error_code"));
                errorLog.errorName = cursor.getString(cursor.getColumnIndex("_error_name"));
                errorLog.errorMessage = cursor.getString(cursor.getColumnIndex("_error_message"));
                // buildUrl runs only after every field above has been filled from the row.
                errorLog.buildUrl();
                result.add(errorLog);
                cursor.moveToNext();
            }
            return result;
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first row whose _error_message equals the given text, or -1 when none
     * matches. The text is escaped with sqlEscapeString, so a message such as it's wrong is
     * matched literally; a null message is compared as the string 'null'.
     */
    public final int findIdByErrorMessage(String errorMessage) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("_id");
        query.append(" FROM ");
        query.append(getTableName());
        query.append(" WHERE ");
        query.append("_error_message");
        query.append(" = ");
        query.append(DatabaseUtils.sqlEscapeString(String.valueOf(errorMessage)));
        query.append(";");
        Cursor cursor = null;
        try {
            cursor = rawQuery(query.toString());
            if (!cursor.moveToFirst()) {
                return -1;
            }
            if (cursor.getCount() == 0) {
                return -1;
            }
            return cursor.getInt(cursor.getColumnIndex("_id"));
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts rows by selecting every _id and taking the cursor's getCount; an empty table fails
     * moveToFirst, so count stays 0.
     */
    public final int countAll() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("_id");
        query.append(" FROM ");
        query.append(getTableName());
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = rawQuery(query.toString());
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logDatabaseError();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
