package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.obfuscated.model.SessionRecord;

/**
 * Session data table
 *
 */
public final class SessionDataTable extends BaseTable {

    public SessionDataTable(SQLiteDatabase db) {
        super(db, "session_data");
    }

    /**
     * Get all of data in "session_data" table
     *
     * @return a list of session from database
     */
    public List<SessionRecord> getAll() {
        Cursor cursor = null;
        List<SessionRecord> sessions = new ArrayList<SessionRecord>();
        try {
            cursor = getDatabase().query(getTableName(), null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    final SessionRecord session = new SessionRecord();
                    // Each column maps to one field, for example "_type_key" to typeKey and
                    // "_start_time" to startTime; applySessionChanges writes the same pairing back.
                    session.sessionId = cursor.getString(cursor.getColumnIndex("_session_id"));
                    session.type = cursor.getInt(cursor.getColumnIndex("_type"));
                    session.typeKey = cursor.getString(cursor.getColumnIndex("_type_key"));
                    // Any stored value other than 1 reads as not tagged.
                    session.tagged = cursor.getInt(cursor.getColumnIndex("_tag_flag")) == 1;
                    session.startTime = cursor.getString(cursor.getColumnIndex("_start_time"));
                    session.lastUpdateTime = cursor.getString(cursor.getColumnIndex("_last_update_time"));
                    final String relation = cursor.getString(cursor.getColumnIndex("_relat_type_key_list"));
                    // A null or empty list column leaves session.relatedTypeKeys as constructed rather
                    // than setting it to a list holding one empty string.
                    if (relation != null && !"".equals(relation)) {
                        session.relatedTypeKeys = new ArrayList<>(Arrays.asList(relation.split(",")));
                    }
                    sessions.add(session);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sessions;
    }

    /**
     * Apply changes in one transaction
     *
     * @param changes
     *            pairs of a flag (true: insert or replace, false: delete) and the session
     */
    public void applySessionChanges(List<Pair<Boolean, SessionRecord>> changes) {
        final SQLiteDatabase db = this.getDatabase();
        // All inserts and deletes commit together; an exception rolls every change back because
        // the transaction is never marked successful.
        db.beginTransaction();
        try {
            for (Pair<Boolean, SessionRecord> change : changes) {
                // Null pairs, flags, sessions or type keys are skipped without error, since the type
                // key is part of the delete key.
                if (change == null || change.first == null || change.second == null || change.second.typeKey == null) {
                    continue;
                }
                if (change.first) {
                    final ContentValues values = new ContentValues();
                    values.put("_tag_flag", change.second.tagged ? 1 : 0);
                    values.put("_type", change.second.type);
                    values.put("_type_key", change.second.typeKey);
                    // A null session ID is stored as an empty string.
                    values.put("_session_id", change.second.sessionId != null ? change.second.sessionId : "");
                    values.put("_start_time", change.second.startTime);
                    values.put("_last_update_time", change.second.lastUpdateTime);
                    // The list is joined with commas and split the same way when read, so an entry
                    // that itself contains a comma comes back as several entries.
                    final String relation = change.second.relatedTypeKeys != null ? TextUtils.join(",", change.second.relatedTypeKeys) : "";
                    values.put("_relat_type_key_list", relation);
                    // CONFLICT_REPLACE replaces any row that conflicts with a table constraint
                    // instead of failing the transaction.
                    db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    final String tagFlag = change.second.tagged ? "1" : "0";
                    // Deletion matches on the flag, type and type key together, so a session whose
                    // tagged flag differs from the stored one is left in place.
                    db.delete(getTableName(), "_tag_flag = ? AND _type = ? AND _type_key = ?",
                            new String[]{tagFlag, String.valueOf(change.second.type), change.second.typeKey});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            // The inTransaction check keeps endTransaction from running when no transaction is
            // open.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

}
