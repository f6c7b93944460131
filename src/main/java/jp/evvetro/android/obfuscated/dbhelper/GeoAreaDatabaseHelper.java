/*
 * Creates and serves the geo-area database with three tables: areas with a bounding box and
 * integer type codes, area tags, and area locations. The tag and location tables carry a
 * _geo_area_id column like the area table's, and the schema declares no foreign key between them.
 * DatabaseFactory gets every store's database from the one lazily built instance held here.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class GeoAreaDatabaseHelper extends BaseDatabaseHelper {

    private static final String DB_RELATIVE_PATH = "/ppsdk2/db/geoArea.ppdb";
    private static final int DB_VERSION = 1;

    /** ジオエリアテーブルの名称 */
    protected static final String TABLE_NAME_GEO_AREA = "geo_area_data";

    /** タグテーブルの名称 */
    protected static final String TABLE_NAME_GEO_AREA_TAG = "geo_area_tag_data";

    /** ロケーションテーブルの名称 */
    protected static final String TABLE_NAME_GEO_AREA_LOCATION = "geo_area_location_data";

    private static GeoAreaDatabaseHelper instance;

    private GeoAreaDatabaseHelper(Context context) {
        super(context, DB_RELATIVE_PATH, null, DB_VERSION);
    }

    /**
     * Returns null, and retries on the next call, when the directory cannot be created;
     * DatabaseFactory treats that null as no helper.
     */
    public static synchronized GeoAreaDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if(ensureParentDirectory(context, DB_RELATIVE_PATH)) {
                instance = new GeoAreaDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is built in its own StringBuilder and run through a separate execSQL, since
        // execSQL executes a single statement.
        StringBuilder sb = new StringBuilder();

        //
        // geo area
        //
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_GEO_AREA);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        // This column is separate from the autoincrement _id and has no UNIQUE constraint, so the
        // same area id can appear in several rows.
        sb.append("_geo_area_id");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_geo_area_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_geo_area_south_west_lat");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_south_west_lon");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_north_east_lat");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_north_east_lon");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_shape_type");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_geo_area_type");
        sb.append(" INTEGER NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(");");
        db.execSQL(sb.toString());

        //
        // geo area tag
        //
        sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_GEO_AREA_TAG);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        sb.append("_geo_area_id");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_geo_area_tag_id");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_geo_area_tag_name");
        sb.append(" TEXT NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(");");
        db.execSQL(sb.toString());

        //
        // geo area location
        //
        sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_GEO_AREA_LOCATION);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        sb.append("_geo_area_id");
        sb.append(" INTEGER NOT NULL, ");

        // One area can have several location rows told apart by this number; nothing in the schema
        // makes the pair of area id and number unique.
        sb.append("_geo_area_location_num");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_geo_area_latitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_longitude");
        sb.append(" REAL NOT NULL, ");

        sb.append("_geo_area_radius");
        sb.append(" INTEGER NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(" );");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    /**
     * The empty override lets a file with a higher version open without the default downgrade
     * exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
}
