/*
 * Persists notification records in the notification_data table and serves them to ItemProvider
 * callers by notification id. Each of the four ItemProvider methods wraps its work in an anonymous
 * RetryExecutor, logs failures with logError, rethrows them and casts the result of
 * executeWithRetry; the boolean methods return false when that result is null. saveItems and
 * updateItems turn each NotificationRecord into a list of strings and pass prepared SQL to
 * BaseTable's bulk helpers. updateOpenedCount changes a single column through ContentValues, and
 * getItem reads back at most one record.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.obfuscated.provider.ItemProvider;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.NotificationRecord;
import jp.evvetro.android.obfuscated.util.Logger;

public final class NotificationStore extends BaseTable implements ItemProvider {
    public NotificationStore(SQLiteDatabase database) {
        super(database, "notification_data");
    }

    /**
     * Returns the record for notificationId, or null when no row has that id.
     */
    @Override
    public final NotificationRecord getItem(Context context, final String notificationId) {
        return (NotificationRecord) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    return NotificationStore.this.queryByNotificationId(notificationId);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    @Override
    public final boolean saveItems(Context context, final List<NotificationRecord> items) {
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    StringBuilder builder = new StringBuilder(NotificationStore.this.insertQuery());
                    builder.append(" (");
                    builder.append("_notification_id");
                    builder.append(",");
                    builder.append("_notified_count");
                    builder.append(",");
                    builder.append("_tag_id");
                    builder.append(",");
                    builder.append("_notified_time");
                    builder.append(",");
                    builder.append("_reset_time");
                    builder.append(",");
                    builder.append("_opened_count");
                    builder.append(",");
                    builder.append("_ng_flag");
                    builder.append(",");
                    builder.append("_created");
                    builder.append(",");
                    builder.append("_update_class");
                    builder.append(",");
                    builder.append("_modified");
                    builder.append(")");
                    // Ten columns and ten placeholders are listed, and the placeholders bind by
                    // position to the values in each row list.
                    builder.append(" VALUES(?,?,?,?,?,?,?,?,?,?);");
                    List<List<String>> rows = new ArrayList<>();
                    Iterator<NotificationRecord> iterator = items.iterator();

                    while (iterator.hasNext()) {
                        NotificationRecord item = iterator.next();
                        // Values are added in the column order above: id, notified count, tag id,
                        // notified time, reset time, opened count.
                        List<String> row = new ArrayList<>();
                        row.add(item.notificationId);
                        row.add(String.valueOf(item.notifiedCount));
                        row.add(item.tagId);
                        row.add(item.notifiedTime);
                        row.add(item.resetTime);
                        row.add(String.valueOf(item.openedCount));
                        // This literal is in the seventh position, which matches _ng_flag in the
                        // column list.
                        row.add("1");
                        rows.add(row);
                    }

                    NotificationStore.this.bulkInsertInTransaction(builder.toString(), rows, NotificationStore.this.getClass().getCanonicalName());
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    @Override
    public final boolean updateItems(Context context, final List<NotificationRecord> items) {
        // Updates the existing rows matched by notification id
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    // The statement sets the notification id along with the counters and times,
                    // and finds the row by its current _notification_id through the final
                    // placeholder.
                    StringBuilder builder = new StringBuilder(NotificationStore.this.updateQuery());
                    builder.append(" SET ");
                    builder.append("_notification_id");
                    builder.append(" = ?,");
                    builder.append("_notified_count");
                    builder.append(" = ?,");
                    builder.append("_tag_id");
                    builder.append(" = ?,");
                    builder.append("_notified_time");
                    builder.append(" = ?,");
                    builder.append("_reset_time");
                    builder.append(" = ?,");
                    builder.append("_opened_count");
                    builder.append(" = ?,");
                    builder.append("_update_class");
                    builder.append(" = ?,");
                    builder.append("_modified");
                    builder.append(" = ? WHERE ");
                    builder.append("_notification_id");
                    builder.append(" = ?;");
                    // values and whereArgs are filled together, so index i of each list belongs to
                    // the same record.
                    List<List<String>> values = new ArrayList<>();
                    List<List<String>> whereArgs = new ArrayList<>();
                    Iterator<NotificationRecord> iterator = items.iterator();

                    while (iterator.hasNext()) {
                        NotificationRecord item = iterator.next();
                        List<String> row = new ArrayList<>();
                        row.add(item.notificationId);
                        row.add(String.valueOf(item.notifiedCount));
                        row.add(item.tagId);
                        row.add(item.notifiedTime);
                        row.add(item.resetTime);
                        row.add(String.valueOf(item.openedCount));
                        values.add(row);
                        row = new ArrayList<>();
                        // String.valueOf turns a null id into the text "null", so the where
                        // argument is never null.
                        row.add(String.valueOf(item.notificationId));
                        whereArgs.add(row);
                    }

                    // Unlike the inserts, the where arguments are passed as a separate list next
                    // to the SET values.
                    NotificationStore.this.bulkUpdate(builder.toString(), values, NotificationStore.this.getClass().getCanonicalName(), whereArgs);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    @Override
    public final boolean updateOpenedCount(Context context, final NotificationRecord item) {
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    ContentValues values = new ContentValues();
                    // Integer.valueOf boxes the count because ContentValues holds objects.
                    values.put("_opened_count", Integer.valueOf(item.openedCount));
                    StringBuilder builder = new StringBuilder();
                    builder.append("_notification_id");
                    builder.append(" = ?");
                    // Here the id is a bound argument; queryByNotificationId instead inserts it
                    // into the SQL text.
                    String[] whereArgs = new String[]{item.notificationId};
                    NotificationStore.this.updateValues(values, builder.toString(), whereArgs, NotificationStore.this.getClass().getCanonicalName());
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    /**
     * Looks up a single record by id; if several rows share the id, only the first row the cursor
     * returns is read.
     */
    private final NotificationRecord queryByNotificationId(String notificationId) {
        StringBuilder builder = new StringBuilder(this.selectQuery());
        builder.append(" WHERE ");
        builder.append("_notification_id");
        builder.append(" = ");
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so an id
        // like ab'c becomes 'ab''c'.
        builder.append(DatabaseUtils.sqlEscapeString(notificationId));
        builder.append(";");
        NotificationRecord item = null;
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(builder.toString());
            // An empty result returns item, which is still null, so a missing id yields null
            // rather than an empty record.
            if (!cursor.moveToFirst()) {
                return item;
            } else {
                if (cursor.getCount() == 0) {
                    return null;
                } else {
                    (item = new NotificationRecord()).rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    item.notificationId = cursor.getString(cursor.getColumnIndex("_notification_id"));
                    item.notifiedCount = cursor.getInt(cursor.getColumnIndex("_notified_count"));
                    item.tagId = cursor.getString(cursor.getColumnIndex("_tag_id"));
                    item.notifiedTime = cursor.getString(cursor.getColumnIndex("_notified_time"));
                    item.resetTime = cursor.getString(cursor.getColumnIndex("_reset_time"));
                    item.openedCount = cursor.getInt(cursor.getColumnIndex("_opened_count"));
                    item.createdAt = cursor.getString(cursor.getColumnIndex("_created"));
                    item.modifiedAt = cursor.getString(cursor.getColumnIndex("_modified"));
                    item.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                    item.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
                    return item;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The cursor is closed on every exit, including the rethrow.
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
