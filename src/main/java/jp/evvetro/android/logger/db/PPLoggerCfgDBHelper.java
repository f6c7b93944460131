package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the logger's config database in the same folder as the location and logging databases;
 * onUpgrade does nothing, so the schema stays fixed at version 1.
 */
public class PPLoggerCfgDBHelper extends SQLiteOpenHelper {

    /**
     * The leading "/" is needed because the name is appended to getFilesDir(). The full path makes
     * SQLiteOpenHelper use that file rather than the app's databases folder.
     */
    private static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_cfg.ppdb";
    private static final int DATABASE_VERSION = 1;

    public static final String TN_CFG = "pp_logger_cfg";
    /** タイプ */
    public static final String TNC_TYPE = "type";
    /** キー */
    public static final String TNC_KEY = "key";
    /** 値 */
    public static final String TNC_VALUE = "value";

    public PPLoggerCfgDBHelper(Context context) {
        // The super constructor does not open the file, so the folder made below exists before the
        // database is first opened.
        super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

        // DBファイルの親フォルダを作成
        File dbFile = new File(context.getFilesDir() + DATABASE_NAME);
        File parentFolder = dbFile.getParentFile();
        if(!parentFolder.exists()){
            parentFolder.mkdirs();
        } else {
            // A plain file where the folder should be is deleted so the folder can be made in its
            // place.
            if(parentFolder.isFile()) {
                parentFolder.delete();
                parentFolder.mkdirs();
            }
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // BEGIN CREATE TABLE SQL
        StringBuilder cfgDBSQL = new StringBuilder();

        // The unique (type,key) pair is what lets PPLoggerCfgDBUtil's INSERT OR REPLACE act as a
        // setter that overwrites the previous value.
        cfgDBSQL.append("CREATE TABLE ")
            .append(TN_CFG)
            .append(" ( ")
            .append(TNC_TYPE)
            .append(" text, ")
            .append(TNC_KEY)
            .append(" text, ")
            .append(TNC_VALUE)
            .append(" text, ")
            .append("UNIQUE(").append(TNC_TYPE).append(",").append(TNC_KEY).append(")")
            .append(");");

        db.execSQL(cfgDBSQL.toString());
        // END CREATE SQL
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 無処理とする
    }
}
