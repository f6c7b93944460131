/*
 * Creates and serves the error-log database, a single error_log_data table whose columns hold the
 * device and SDK state captured with each error, along with counters for failed sends and
 * duplicates. Like the other helpers it is a lazily built singleton stored under the files
 * directory, at schema version 1. It does not override onDowngrade, so opening a file written with
 * a higher version fails with SQLiteOpenHelper's default exception.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ErrorLogDatabaseHelper extends BaseDatabaseHelper {
    private static final String DB_RELATIVE_PATH = "/ppsdk2/db/errorLog.ppdb";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME_ERROR_LOG = "error_log_data";
    /**
     * Stays null until a getInstance call succeeds in creating the parent directory.
     */
    private static ErrorLogDatabaseHelper instance;

    private ErrorLogDatabaseHelper(Context context) {
        super(context, DB_RELATIVE_PATH, null, DB_VERSION);
    }

    public static synchronized ErrorLogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if(ensureParentDirectory(context, DB_RELATIVE_PATH)) {
                instance = new ErrorLogDatabaseHelper(context);
            }
        }
        return instance;
    }

    /**
     * Runs only on a file without a schema; apart from _id, _ng_flag and the two counters every
     * column is NOT NULL with no default, so an insert must supply all of them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_ERROR_LOG);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        // Both counters start at 0 when an insert leaves them out.
        sb.append("_send_log_fault_count");
        sb.append(" INTEGER NOT NULL DEFAULT '0', ");

        sb.append("_duplicate_log_count");
        sb.append(" INTEGER NOT NULL DEFAULT '0', ");

        sb.append("_sdk_version");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_random");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_app_key");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_pp_uuid");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_package_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_log_create_time");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_log_create_date");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_sdk_version_code");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_location_state");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_sdk_push_state");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_bluetooth_state");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_wifi_state");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_network_state");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_sdk_started");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_beacon_started");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_geo_started");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_wifi_started");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_total_storage");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_free_storage");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_stack_trace");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_error_code");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_error_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_error_message");
        sb.append(" TEXT NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(" ); ");
        db.execSQL(sb.toString());
    }

    /**
     * Empty because version 1 is the only schema; raising DB_VERSION without adding steps here
     * would leave existing files unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
}
