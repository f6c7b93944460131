/*
 * Stores and reads geo area tags in the geo_area_tag_data table for TagProvider callers. Each of
 * the three TagProvider methods runs its work inside an anonymous RetryExecutor, logs and rethrows
 * any exception, and returns the cast result of executeWithRetry; save and clear report false when
 * that result is null. Reads go through queryByAreaId, which builds a quoted equality SELECT,
 * copies each matching row into a GeoAreaTag and closes the cursor in finally.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.provider.TagProvider;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaTagStore extends BaseTable implements TagProvider {
    public GeoAreaTagStore(SQLiteDatabase database) {
        super(database, "geo_area_tag_data");
    }

    /**
     * Returns the tags of one area, or an empty list when none match; the Object from
     * executeWithRetry is cast without a check.
     */
    @Override
    public final List<GeoAreaTag> getTags(Context context, final int areaId) {
        return (List) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    return GeoAreaTagStore.this.queryByAreaId(areaId);
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }
            }
        }.executeWithRetry();
    }

    /**
     * Inserts all rows in one bulk call and returns true only when executeWithRetry yields Boolean
     * true.
     */
    @Override
    public final boolean saveTags(Context context, final List<List<String>> rows) {
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    StringBuilder builder = new StringBuilder(GeoAreaTagStore.this.insertQuery());
                    builder.append(" (");
                    builder.append("_geo_area_id");
                    builder.append(",");
                    builder.append("_geo_area_tag_id");
                    builder.append(",");
                    builder.append("_geo_area_tag_name");
                    builder.append(",");
                    builder.append("_ng_flag");
                    builder.append(",");
                    builder.append("_created");
                    builder.append(",");
                    builder.append("_update_class");
                    builder.append(",");
                    builder.append("_modified");
                    // The seven placeholders bind by position to the seven columns, so each inner
                    // list is expected as area id, tag id, tag name, ng flag, created, update
                    // class and modified.
                    builder.append(") VALUES(?,?,?,?,?,?,?);");
                    GeoAreaTagStore.this.bulkInsertInTransaction(builder.toString(), rows, GeoAreaTagStore.this.getClass().getCanonicalName());
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logWarning();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    @Override
    public final boolean clearTags(Context context) {
        // Deletes all rows of the table
        Boolean result = (Boolean) new RetryExecutor() {
            @Override
            public final Object execute() throws Exception {
                try {
                    // Both arguments are null, so no selection is given.
                    GeoAreaTagStore.this.deleteRows(null, null);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.logWarning();
                    throw e;
                }
            }
        }.executeWithRetry();
        return result != null && result;
    }

    private final List<GeoAreaTag> queryByAreaId(int areaId) {
        StringBuilder builder = new StringBuilder(this.selectQuery());
        builder.append(" WHERE ");
        builder.append("_geo_area_id");
        builder.append(" = ");
        // sqlEscapeString quotes the number as text, so areaId 7 appears as '7' in the WHERE
        // clause.
        builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(areaId)));
        builder.append(";");
        List<GeoAreaTag> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.rawQuery(builder.toString());
            // An empty result leaves moveToFirst false, and the method returns the empty list.
            if (!cursor.moveToFirst()) {
                return list;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                } else {
                    // Rows are mapped inline here, not through a helper; _geo_area_tag_id is read
                    // as a string while _geo_area_id is read as an int. Each pass reads the
                    // current row and then advances.
                    for (int i = 0; i < count; ++i) {
                        GeoAreaTag tag = new GeoAreaTag();
                        tag.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        tag.areaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
                        tag.tagId = cursor.getString(cursor.getColumnIndex("_geo_area_tag_id"));
                        tag.tagName = cursor.getString(cursor.getColumnIndex("_geo_area_tag_name"));
                        tag.createdAt = cursor.getString(cursor.getColumnIndex("_created"));
                        tag.modifiedAt = cursor.getString(cursor.getColumnIndex("_modified"));
                        tag.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                        tag.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
                        list.add(tag);
                        cursor.moveToNext();
                    }

                    return list;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing in finally covers both returns and the rethrow.
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
