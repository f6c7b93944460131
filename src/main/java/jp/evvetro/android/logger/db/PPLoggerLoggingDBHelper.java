/*
 * Opens the SQLite database file for log records under the app's files directory and defines the
 * tn_logging table, with columns for the log detail, a sent flag and a creation time. The file
 * sits in the same db/profilepassportlogger folder as the location database. The constructor
 * creates that folder, or replaces a plain file occupying its path, before the database is first
 * opened.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PPLoggerLoggingDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "/db/profilepassportlogger/loging.ppdb";
    private static final int DATABASE_VERSION = 1;

    public static final String TN_LOGGING = "tn_logging";
	/** id */
	public static final String TNC_ID = "id";
	/** ログ詳細 */
	public static final String TNC_DETAIL = "detail";
	/** 送信済み */
	public static final String TNC_SENDED = "sended";
	/** 作成日時 */
	public static final String TNC_CREATED = "created";
	
	public PPLoggerLoggingDBHelper(Context context) {
		// A full path rather than a bare name, so SQLiteOpenHelper opens this file instead of one
		// in the default databases folder.
		super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

		// DBファイルの親フォルダを作成
        File dbFile = new File(context.getFilesDir() + DATABASE_NAME);
        File parentFolder = dbFile.getParentFile();
        if(!parentFolder.exists()){
            parentFolder.mkdirs();
        } else {
            if(parentFolder.isFile()) {
                parentFolder.delete();
                parentFolder.mkdirs();
            }
        }
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// BEGIN CREATE TABLE SQL
		StringBuilder detailDBSQL = new StringBuilder();
		
		// All columns except id are text, so the sent flag and the creation time are stored as
		// strings.
		detailDBSQL.append("CREATE TABLE ")
			.append(TN_LOGGING)
			.append(" ( ")
			.append(TNC_ID)
			.append(" integer primary key autoincrement, ")
			.append(TNC_DETAIL)
			.append(" text, ")
			.append(TNC_SENDED)
            .append(" text, ")
            .append(TNC_CREATED)
            .append(" text ")
			.append(");");
		
		db.execSQL(detailDBSQL.toString());
		// END CREATE SQL
	}
	
	/**
	 * The version is 1 and nothing is migrated, so a schema change here would not reach databases
	 * that already exist.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // 無処理とする
    }

}
