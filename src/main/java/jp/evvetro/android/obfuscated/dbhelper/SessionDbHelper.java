/*
 * Opens the session database file as a singleton at schema version 1 and, on first creation,
 * builds the session_data table. Rows are keyed by a composite primary key of _tag_flag, _type and
 * _type_key, so a second insert with the same three values conflicts instead of adding a row.
 * Unlike the other helpers, this table has no id or sync columns from BaseDatabaseHelper.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class SessionDbHelper extends BaseDatabaseHelper {

    private static SessionDbHelper instance;

    private SessionDbHelper(Context context) {
        super(context, "/ppsdk2/db/session.ppdb", null, 1);
    }

    /**
     * Returns null when ensureParentDirectory fails, and tries again on the next call because
     * instance is still null.
     */
    public static synchronized SessionDbHelper getInstance(Context context) {
        if (instance == null && BaseDatabaseHelper.ensureParentDirectory(context, "/ppsdk2/db/session.ppdb")) {
            instance = new SessionDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the three key columns and _session_id are NOT NULL; the start time, the update time
        // and the related key list may be null.
        String sql = "CREATE TABLE "
                + "session_data"
                + " ( "
                + "_tag_flag"
                + " INTEGER NOT NULL, "
                + "_type"
                + " INTEGER NOT NULL, "
                + "_type_key"
                + " TEXT NOT NULL, "
                + "_session_id"
                + " TEXT NOT NULL, "
                + "_start_time"
                + " TEXT , "
                + "_last_update_time"
                + " TEXT, "
                + "_relat_type_key_list"
                + " TEXT, "
                + " PRIMARY KEY ( "
                + "_tag_flag"
                + ","
                + "_type"
                + ","
                + "_type_key"
                + " ) ); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The empty bodies leave the table unchanged across versions, and overriding onDowngrade
     * avoids SQLiteOpenHelper's default, which throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
