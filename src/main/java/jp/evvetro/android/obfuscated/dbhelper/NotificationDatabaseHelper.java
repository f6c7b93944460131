/*
 * Creates and migrates the notification database, a single notification_data table of
 * per-notification counts and times. A new file gets the full version-3 schema straight from
 * onCreate, while existing files at version 1 or 2 are brought up to it in onUpgrade by ALTER
 * TABLE ADD COLUMN statements whose exceptions are caught and dropped. The helper is a lazily
 * built singleton used by NotificationDaoFactory.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.evvetro.android.obfuscated.util.Logger;

public final class NotificationDatabaseHelper extends BaseDatabaseHelper {

    private static final String DB_RELATIVE_PATH = "/ppsdk2/db/notification.ppdb";
    /**
     * Raising this above 3 makes SQLiteOpenHelper call onUpgrade for existing files; those files
     * only gain new columns if a matching branch is added there, since onCreate runs only on files
     * without a schema.
     */
    private static final int DB_VERSION = 3;

    /** テーブルの名称 */
    protected static final String TABLE_NAME_NOTIFICATION = "notification_data";

    private static NotificationDatabaseHelper instance;

    private NotificationDatabaseHelper(Context context) {
        super(context, DB_RELATIVE_PATH, null, DB_VERSION);
    }

    public static synchronized NotificationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if(ensureParentDirectory(context, DB_RELATIVE_PATH)) {
                instance = new NotificationDatabaseHelper(context);
            }
        }
        return instance;
    }

    /**
     * Must always describe the newest schema, because a new file goes straight to DB_VERSION
     * without passing through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME_NOTIFICATION);
        sb.append(" ( ");

        sb.append(getIdColumnSql());

        sb.append("_notification_id");
        sb.append(" TEXT NOT NULL, ");

        sb.append("_notified_count");
        sb.append(" INTEGER NOT NULL, ");

        sb.append("_tag_id");
        sb.append(" TEXT NOT NULL, ");

        // Both time columns are nullable, matching the way onUpgrade adds them with no default.
        sb.append("_notified_time");
        sb.append(" TEXT, ");

        sb.append("_reset_time");
        sb.append(" TEXT, ");

        sb.append("_opened_count");
        sb.append(" INTEGER NOT NULL, ");

        sb.append(getSyncColumnsSql());
        sb.append(" );");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        new StringBuilder("##### PPNotificationDataBaseHelper#onUpgrade, oldVersion:").append(oldVersion)
                .append(", newVersion:").append(newVersion).toString();
        Logger.debug();

        // The branch is chosen by the old version: a version-1 file opened with newVersion 3 takes
        // this branch and gets all three columns, while a version-2 file takes the next branch and
        // gets only _opened_count. Only one branch runs per upgrade, so each must add every column
        // its starting version lacks.
        if (oldVersion == 1 && newVersion >= 2) {

            // Alter table only when upgrade to V2 or higher
            // 通知日時とリセット日時カラムを追加
            StringBuilder builderAddNotifiedTime = new StringBuilder();
            builderAddNotifiedTime.append("ALTER TABLE ");
            builderAddNotifiedTime.append(TABLE_NAME_NOTIFICATION);
            builderAddNotifiedTime.append(" ADD COLUMN _notified_time TEXT");
            builderAddNotifiedTime.append("; ");

            StringBuilder builderAddResetTime = new StringBuilder();
            builderAddResetTime.append("ALTER TABLE ");
            builderAddResetTime.append(TABLE_NAME_NOTIFICATION);
            builderAddResetTime.append(" ADD COLUMN _reset_time TEXT");
            builderAddResetTime.append("; ");

            // 開封数カラムを追加
            StringBuilder builderAddOpenedCount = new StringBuilder();
            builderAddOpenedCount.append("ALTER TABLE ");
            builderAddOpenedCount.append(TABLE_NAME_NOTIFICATION);
            builderAddOpenedCount.append(" ADD COLUMN ");
            builderAddOpenedCount.append("_opened_count");
            // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given; DEFAULT
            // 0 also fills the new column in existing rows.
            builderAddOpenedCount.append(" INTEGER NOT NULL DEFAULT 0; ");

            // The statements run in order inside one try, so an exception from one skips those
            // after it, and onUpgrade still returns normally.
            try {
                db.execSQL(builderAddNotifiedTime.toString());
                db.execSQL(builderAddResetTime.toString());
                db.execSQL(builderAddOpenedCount.toString());
            } catch (Exception e) {
                // 失敗は無視する
            }
        } else if (oldVersion == 2 && newVersion >= 3) {
            // 開封数カラムを追加
            StringBuilder builderAddOpenedCount = new StringBuilder();
            builderAddOpenedCount.append("ALTER TABLE ");
            builderAddOpenedCount.append(TABLE_NAME_NOTIFICATION);
            builderAddOpenedCount.append(" ADD COLUMN ");
            builderAddOpenedCount.append("_opened_count");
            builderAddOpenedCount.append(" INTEGER NOT NULL DEFAULT 0; ");

            try {
                db.execSQL(builderAddOpenedCount.toString());
            } catch (Exception e) {
                // 失敗は無視する
            }
        }
    }

    /**
     * The empty override lets a file with a higher version open without throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
}
