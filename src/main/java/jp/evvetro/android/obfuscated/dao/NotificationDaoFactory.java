/*
 * Does for the notification database what the geo-area factory does: each getter takes the
 * NotificationDatabaseHelper singleton and wraps its writable or readable SQLiteDatabase in a
 * NotificationStore typed as ItemProvider. A failure to get the helper is logged and comes back as
 * a null store.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.obfuscated.database.NotificationStore;
import jp.evvetro.android.obfuscated.dbhelper.NotificationDatabaseHelper;
import jp.evvetro.android.obfuscated.provider.ItemProvider;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * These getters return stores over the notification database.
 */
public final class NotificationDaoFactory {

    /**
     * Opening the database here is the call path on which SQLiteOpenHelper runs onCreate for a new
     * file or onUpgrade for an older one.
     */
    public static ItemProvider getWritableNotificationDao(Context context) {
        SQLiteOpenHelper helper = getNotificationHelper(context);
        ItemProvider dao = null;
        if (helper != null) {
            dao = new NotificationStore(helper.getWritableDatabase());
        }
        return dao;
    }

    public static ItemProvider getReadableNotificationDao(Context context) {
        SQLiteOpenHelper helper = getNotificationHelper(context);
        ItemProvider dao = null;
        if (helper != null) {
            dao = new NotificationStore(helper.getReadableDatabase());
        }
        return dao;
    }

    /**
     * 通知テーブル用のSQLiteOpenHelperを取得します。
     * @param context コンテキスト
     * @return 通知テーブル用SQLiteOpenHelper
     */
    private static SQLiteOpenHelper getNotificationHelper(Context context) {
        NotificationDatabaseHelper helper = null;
        try {
            // A thrown exception and a null return from getInstance both leave helper null.
            helper = NotificationDatabaseHelper.getInstance(context);
        } catch (final Exception e) {
            Logger.error();
        }
        return helper;
    }
}
