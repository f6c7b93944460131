/*
 * Creates and serves a second beacon database file with its own pp_beacon_data table keyed by
 * product number, plus a beacon_tag_data table whose SQL comes from BeaconDatabaseHelper, so both
 * files share that schema. It follows the same lazy singleton pattern, at version 1 with no-op
 * upgrade and downgrade hooks.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class PpBeaconDatabaseHelper extends BaseDatabaseHelper {

    private static final String DB_RELATIVE_PATH = "/ppsdk2/db/ppbeacon.ppdb";
    private static final int DB_VERSION = 1;

    /** ビーコンテーブルの名称 */
    protected static final String TABLE_NAME_PP_BEACON = "pp_beacon_data";

    private static PpBeaconDatabaseHelper instance;

    private PpBeaconDatabaseHelper(Context context) {
        super(context, DB_RELATIVE_PATH, null, DB_VERSION);
    }

    /**
     * Same rule as the other helpers: if the directory can't be created, no instance is built,
     * null is returned and the next call tries again.
     */
    public static synchronized PpBeaconDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if(ensureParentDirectory(context, DB_RELATIVE_PATH)) {
                instance = new PpBeaconDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_PP_BEACON);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        // Case-insensitive collation, so product numbers differing only in letter case compare as
        // equal in queries.
        sb.append("_product_no");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");

        sb.append("_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_latitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_longitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_property");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_beaconkey");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_hashkey");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_beacon_date");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_server_date");
        sb.append(" TEXT NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(" ); ");
        db.execSQL(sb.toString());

        // A change to BeaconDatabaseHelper.getTagTableSql also changes this table, but only in
        // files created afterwards, since onCreate does not run again on existing files.
        db.execSQL(BeaconDatabaseHelper.getTagTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
}
