/*
 * Opens the SQLite database file for stored locations under the app's files directory and defines
 * the tn_location table in it. The constructor makes sure the file's folder exists before the
 * database is first opened. onCreate builds the table on first use. Column names are public
 * constants so that PPLoggerLocationDBUtil can look up cursor columns by name.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PPLoggerLocationDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_location.ppdb";
    private static final int DATABASE_VERSION = 1;

    public static final String TN_LOCATION = "tn_location";
	/** id */
	public static final String TNC_ID = "id";
	/** 緯度 */
	public static final String TNC_LATITUDE = "latitude";
	/** 経度 */
    public static final String TNC_LONGITUDE = "longitude";
	/** 精度 */
    public static final String TNC_ACCURACY = "accuracy";
	/** センサタイプ */
	public static final String TNC_PROVIDER = "provider";
	/** 作成日時 */
	public static final String TNC_CREATED = "created";
	
	public PPLoggerLocationDBHelper(Context context) {
		// The name passed is a full path under getFilesDir, not a bare name, so the file lives in
		// the db/profilepassportlogger folder rather than the default databases folder.
		super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

		// DBファイルの親フォルダを作成
        File dbFile = new File(context.getFilesDir() + DATABASE_NAME);
        File parentFolder = dbFile.getParentFile();
        // SQLiteOpenHelper opens the file only when a database is first requested, so creating the
        // folder after super still happens in time. SQLite cannot create a file in a missing
        // folder.
        if(!parentFolder.exists()){
            parentFolder.mkdirs();
        } else {
            // A plain file sitting at the folder path would block mkdirs, so it is deleted and
            // replaced by a directory.
            if(parentFolder.isFile()) {
                parentFolder.delete();
                parentFolder.mkdirs();
            }
        }
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// BEGIN CREATE TABLE SQL
		StringBuilder locationDBSQL = new StringBuilder();
		
		// id autoincrements, so rows are numbered in insertion order, which lets MAX(id) pick the
		// newest row per provider.
		locationDBSQL.append("CREATE TABLE ")
			.append(TN_LOCATION)
			.append(" ( ")
			.append(TNC_ID)
			.append(" integer primary key autoincrement, ")
			.append(TNC_LATITUDE)
			.append(" real, ")
			.append(TNC_LONGITUDE)
            .append(" real, ")
            .append(TNC_ACCURACY)
            .append(" real, ")
            .append(TNC_PROVIDER)
            .append(" text, ")
            .append(TNC_CREATED)
            .append(" text ")
			.append("); ");

		db.execSQL(locationDBSQL.toString());
		// END CREATE SQL
	}
	
	/**
	 * With DATABASE_VERSION at 1 this is not called, and raising the version would leave an
	 * existing table as it is.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // 無処理とする
    }
}
