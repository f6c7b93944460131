/*
 * Adds one to a notification record's opened count by reading the record through a writable DAO
 * and writing it back; a missing DAO or an unknown message id ends the call quietly.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;

import jp.evvetro.android.obfuscated.dao.NotificationDaoFactory;
import jp.evvetro.android.obfuscated.model.NotificationRecord;
import jp.evvetro.android.obfuscated.provider.ItemProvider;

/**
 * Increments the opened count of a stored NotificationRecord.
 */
public final class CounterUpdater {
    public static void incrementCount(Context context, String messageId) {
        ItemProvider dao = NotificationDaoFactory.getWritableNotificationDao(context);
        if (dao == null) {
            return;
        }
        NotificationRecord n = dao.getItem(context, messageId);
        if (n == null) {
            return;
        }
        n.openedCount = n.openedCount + 1;
        dao.updateOpenedCount(context, n);
    }
}
