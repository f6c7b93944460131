/*
 * Common base for the SQLite helpers: it places each database file under the app's internal files
 * directory, supplies the column SQL fragments that every table begins and ends with, and creates
 * a file's parent directory before a helper is built.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {


    @SuppressWarnings("SameParameterValue")
    public BaseDatabaseHelper(Context context, String dbRelativePath, SQLiteDatabase.CursorFactory factory, int version) {
        // The name handed to SQLiteOpenHelper is an absolute path, filesDir plus a relative path
        // that must start with a slash, e.g. "/ppsdk2/db/beacon.ppdb".
        super(context, context.getFilesDir() + dbRelativePath, null, version);
    }

    /** カラム定義:_id */
    protected static String getIdColumnSql() {
        // The fragment ends in a comma, so at least one more column must follow it.
        final StringBuilder sb = new StringBuilder();
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        return sb.toString();
    }

    /** カラム定義:状態情報 */
    protected static String getSyncColumnsSql() {
        // The last column has no trailing comma, so this fragment must close the column list,
        // right before " );".
        final StringBuilder sb = new StringBuilder();
        sb.append("_ng_flag");
        sb.append(" INTEGER NOT NULL DEFAULT '0', ");
        sb.append("_update_class");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_created");
        sb.append(" TEXT NOT NULL, ");
        sb.append("_modified");
        sb.append(" TEXT NOT NULL ");
        return sb.toString();
    }

    /**
     * Returns true when the directory already exists or mkdirs created it; on false the
     * subclasses' getInstance builds no helper and returns null.
     */
    protected static boolean ensureParentDirectory(Context context, String dbRelativePath) {
        boolean ret = true;
        // データベースファイルの親ディレクトリがなければ作成
        File dir = new File(context.getFilesDir() + dbRelativePath).getParentFile();

        if(! dir.exists()) {
            ret = dir.mkdirs();
        }

        return ret;
    }
}
