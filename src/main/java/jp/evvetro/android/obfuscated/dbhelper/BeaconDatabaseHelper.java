/*
 * Defines and creates the beacon database file with a beacon table and a beacon tag table, and
 * hands out one lazily built helper for it. The tag-table SQL is visible to the package so that
 * PpBeaconDatabaseHelper creates the same table in its own file. The schema is at version 1, and
 * neither the upgrade nor the downgrade hook does anything.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class BeaconDatabaseHelper extends BaseDatabaseHelper {

    private static final String DB_RELATIVE_PATH = "/ppsdk2/db/beacon.ppdb";
    private static final int DB_VERSION = 1;

    /** ビーコンテーブルの名称 */
    protected static final String TABLE_NAME_BEACON = "beacon_data";

    /** タグテーブルの名称 */
    protected static final String TABLE_NAME_TAG    = "beacon_tag_data";

    private static BeaconDatabaseHelper instance;

    private BeaconDatabaseHelper(Context context) {
        super(context, DB_RELATIVE_PATH, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build one helper; when the directory can't be
     * made it returns null and the next call tries again. The helper keeps the context of the
     * first successful call.
     */
    public static synchronized BeaconDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if(ensureParentDirectory(context, DB_RELATIVE_PATH)) {
                instance = new BeaconDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_BEACON);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        // COLLATE nocase makes comparisons on the UUID ignore letter case.
        sb.append("_beacon_uuid");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");

        sb.append("_major");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_minor");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_beacon_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_latitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_longitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_beacon_property");
        sb.append(" TEXT, ");

        sb.append(getSyncColumnsSql());
        sb.append(" ); ");
        db.execSQL(sb.toString());

        db.execSQL(getTagTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws when the file's version
     * is higher than DB_VERSION.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    /**
     * Builds the complete CREATE TABLE for beacon_tag_data: _id first, then the tag columns, then
     * the sync columns; _beacon_data_id is TEXT with case-insensitive collation.
     */
    static String getTagTableSql(){
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_TAG);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        sb.append("_beacon_data_id");
        sb.append(" TEXT NOT NULL COLLATE nocase, ");

        sb.append("_beacon_tag_id");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_beacon_tag_name");
        sb.append(" TEXT, ");

        sb.append("_beacon_kind");
        sb.append(" TEXT, ");

        sb.append(getSyncColumnsSql());
        sb.append(" ); ");
        return sb.toString();
    }
}
