/*
 * Opens the Wi-Fi database file as a singleton at schema version 1. On first creation it builds
 * two tables: wifi_data, which holds identifying columns, a name, a position and a visibility
 * value, and wifi_tag_data, whose tags point back to it through _wifi_id. TAG_INDEX on the tag
 * table's _wifi_id speeds up finding a record's tags. The id, uuid and bssid columns use COLLATE
 * nocase, so comparisons on them ignore ASCII letter case.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class WifiDbHelper extends BaseDatabaseHelper {

    private static WifiDbHelper instance;

    private WifiDbHelper(Context context) {
        super(context, "/ppsdk2/db/wifi.ppdb", null, 1);
    }

    /**
     * Creates the helper only after ensureParentDirectory succeeds; otherwise it returns null and
     * retries on the next call.
     */
    public static synchronized WifiDbHelper getInstance(Context context) {
        if (instance == null && BaseDatabaseHelper.ensureParentDirectory(context, "/ppsdk2/db/wifi.ppdb")) {
            instance = new WifiDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("wifi_data").append(" ( ");
        sql.append(getIdColumnSql());
        sql.append("_wifi_id").append(" TEXT NOT NULL COLLATE nocase, ");
        sql.append("_wifi_uuid").append(" TEXT NOT NULL COLLATE nocase, ");
        sql.append("_bssid").append(" TEXT NOT NULL COLLATE nocase, ");
        sql.append("_wifi_name").append(" TEXT NOT NULL, ");
        sql.append("_latitude").append(" REAL NOT NULL, ");
        sql.append("_longitude").append(" REAL NOT NULL, ");
        sql.append("_visibility").append(" TEXT NOT NULL, ");
        sql.append(getSyncColumnsSql()).append(" ); ");
        db.execSQL(sql.toString());

        // A fresh builder is used for each statement because execSQL runs one statement per call.
        sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("wifi_tag_data").append(" ( ");
        sql.append(getIdColumnSql());
        sql.append("_wifi_id").append(" TEXT NOT NULL COLLATE nocase, ");
        sql.append("_wifi_tag_id").append(" TEXT NOT NULL, ");
        sql.append("_wifi_tag_name").append(" TEXT, ");
        sql.append(getSyncColumnsSql()).append(" ); ");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        // The index covers the same _wifi_id column that links a tag to its wifi_data row.
        sql.append("CREATE INDEX ").append("TAG_INDEX ON ").append("wifi_tag_data").append(" (").append("_wifi_id").append(");");
        db.execSQL(sql.toString());
    }

    /**
     * The body is empty, so raising the version would leave existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
