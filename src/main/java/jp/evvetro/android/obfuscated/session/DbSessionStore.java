/*
 * Implements SessionStore on top of SessionDatabaseOps, converting between SessionRecord rows and
 * SessionManager.Session objects. loadSessions maps each row back, skipping rows whose type code
 * TagType does not know. saveSessions maps each session to a record, keeps the Boolean flag of
 * each pair unchanged, and hands the whole batch to applySessionChanges in one call.
 */
package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.dbaccess.SessionDatabaseOps;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Dbにセッション情報を保持させるためのStoreクラス
 */
public final class DbSessionStore implements SessionStore {
    @Override
    public List<SessionManager.Session> loadSessions(final Context context) {
        // A null from the database layer is returned as null rather than an empty list;
        // SessionManager treats null as nothing to restore.
        List<SessionRecord> items = SessionDatabaseOps.loadSessions(context);
        if (items == null) {
            return null;
        }

        List<SessionManager.Session> sessions = new ArrayList<>();
        for (SessionRecord item : items) {
            // 未知のコードは読み飛ばす
            TagType tagType = TagType.fromCode(item.type);
            if (tagType == null) {
                continue;
            }

            SessionManager.Session session = new SessionManager.Session(tagType, item.typeKey, item.relatedTypeKeys);
            // A date that fails to parse is logged and left null; the session is still added to
            // the result.
            try {
                session.arrivedAt = DateUtils.parseDate(item.startTime, "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logException();
            }
            try {
                session.lastSeenAt = DateUtils.parseDate(item.lastUpdateTime, "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logException();
            }
            // The row's startTime holds the arrival time and lastUpdateTime the last-seen time; the
            // same mapping must be kept in saveSessions.
            session.tagged = item.tagged;
            session.uuid = item.sessionId;

            sessions.add(session);
        }

        return sessions;
    }

    @Override
    public void saveSessions(final Context context, final ArrayList<Pair<Boolean, SessionManager.Session>> sessions) {
        ArrayList<Pair<Boolean, SessionRecord>> pairs = new ArrayList<>();

        for (Pair<Boolean, SessionManager.Session> sessionPair : sessions) {
            final SessionManager.Session session = sessionPair.second;

            final SessionRecord record = new SessionRecord();

            record.tagged = session.tagged;
            record.type = session.tagType.getCode();
            record.typeKey = session.key;
            record.sessionId = session.uuid;
            // A null date leaves the record field unset instead of writing a formatted value.
            if (session.arrivedAt != null) {
                record.startTime = DateUtils.formatDate(session.arrivedAt, "yyyy-MM-dd HH:mm:ss");
            }
            if (session.lastSeenAt != null) {
                record.lastUpdateTime = DateUtils.formatDate(session.lastSeenAt, "yyyy-MM-dd HH:mm:ss");
            }
            // The links are copied into a new list, so later changes to the session's linkedKeys
            // do not alter the record.
            record.relatedTypeKeys = new ArrayList<>(session.linkedKeys);

            pairs.add(new Pair<>(sessionPair.first, record));
        }

        // One call applies every save or delete in the batch.
        SessionDatabaseOps.applySessionChanges(context, pairs);
    }
}
