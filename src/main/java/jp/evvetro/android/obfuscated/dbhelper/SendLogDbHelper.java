/*
 * Opens the send log database file as a process-wide singleton at schema version 1. On first
 * creation it builds a single send_log_data table, which holds log text, its type and a fault
 * count starting at 0, alongside the id and sync columns from BaseDatabaseHelper.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class SendLogDbHelper extends BaseDatabaseHelper {

    private static SendLogDbHelper instance;

    private SendLogDbHelper(Context context) {
        super(context, "/ppsdk2/db/sendLog.ppdb", null, 1);
    }

    /**
     * Creates the helper only once ensureParentDirectory succeeds. On failure it returns null, and
     * a later call tries again because instance is still null.
     */
    public static synchronized SendLogDbHelper getInstance(Context context) {
        if (instance == null && BaseDatabaseHelper.ensureParentDirectory(context, "/ppsdk2/db/sendLog.ppdb")) {
            instance = new SendLogDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id fragment is followed directly by the next column name, and the sync fragment by
        // the closing bracket. So the id fragment must end with its own separator, and the sync
        // fragment must not.
        String sql = "CREATE TABLE "
                + "send_log_data"
                + " ( "
                + getIdColumnSql()
                + "_send_log"
                + " TEXT NOT NULL, "
                + "_send_log_type"
                + " TEXT NOT NULL, "
                + "_send_log_fault_count"
                + " INTEGER NOT NULL DEFAULT '0', "
                + getSyncColumnsSql()
                + " ); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The empty bodies keep the schema as it is across version changes. Overriding onDowngrade
     * also avoids SQLiteOpenHelper's default, which throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
