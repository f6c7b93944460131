/*
 * Keeps the in-memory state of traffic sessions and the tag sessions linked to them, and turns
 * each batch of observed states into ARRIVE, SIGHT and DEPART events. Every public method is
 * synchronized on the singleton and first calls restoreSessions. That method, on its first run
 * only, creates a DbSessionStore, loads saved sessions into two maps (plain and tagged, each keyed
 * by TagType then key) and rebuilds their links. A plain session and a tag session point at each
 * other through key lists in linkedKeys, and a tag session departs once its last link is removed.
 * Each pass collects (Boolean, Session) pairs, true for sessions to keep and false for those
 * dropped, and passes them to the store in one call at the end.
 */
package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.evvetro.android.obfuscated.util.ListUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * トラフィックセッション管理用
 *
 */
public final class SessionManager {

    /**
     * シングルトンインスタンス
     */
    private static SessionManager instance = new SessionManager();

    /**
     * 通常トラフィックセッションDict
     */
    private final HashMap<TagType, HashMap<String, Session>> sessions = new HashMap<>();

    /**
     * タグセッションセッションDict
     */
    private final HashMap<TagType, HashMap<String, Session>> tagSessions = new HashMap<>();

    /**
     * トラフィックセッションストア
     */
    private SessionStore store;

    /**
     * シングルトンインスタンス取得
     *
     * @return シングルトンインスタンス
     */
    public static SessionManager getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares the same
        // maps and store.
        return instance;
    }

    /**
     * トラフィックセッション状態リストを処理する.
     * <p> 引数に指定された状態情報をもとに以前のセッション離脱の終了処理からセッション開始
     * 状態の構築とイベントを返す
     *
     * @param context コンテキスト
     * @param states  セッションステータスリスト
     * @return セッションイベントリスト
     */
    public synchronized List<SessionEvent> processSessions(final Context context,
                                                           final List<Session> states) {
        // A null context or an empty list returns null rather than an empty event list, and
        // restoreSessions does not run.
        if (context == null) {
            return null;
        }
        if (states == null || states.size() == 0) {
            return null;
        }

        // This must come before any lookup. It also creates store, which the save at the end of
        // this method dereferences.
        this.restoreSessions(context);

        ArrayList<Pair<Boolean, Session>> saveSessions = new ArrayList<>();
        ArrayList<SessionEvent> events = new ArrayList<>();

        // 発見されたセッションリストの全てのステータスを処理する。
        for (Session status : states) {
            // A state missing its tag type or key is skipped and produces no event.
            if (status.tagType != null && status.key != null) {
                // セッションを検索
                Session session = this.findSession(false, status.tagType, status.key);

                ArrayList<String> linkedKeysToAdd = new ArrayList<>();
                ArrayList<String> linkedKeysToRemove = new ArrayList<>();
                EventType eventType;
                // With no existing session, one is started with ARRIVE, and the new session acts
                // as both the subject and the trigger of its event. A found session gets SIGHT
                // instead.
                if (session == null) {
                    // trafficがなかった場合にセッション開始処理
                    session = new Session(status.tagType, status.key);
                    eventType = EventType.ARRIVE;

                    // セッションを開始
                    this.arriveSession(session, eventType, session, events, saveSessions);

                    // 次項での処理のためにセッションの関連付けを取得
                    if (session.linkedKeys != null) {
                        linkedKeysToAdd.addAll(session.linkedKeys);
                    }
                } else {
                    // セッションがあった場合はその見聞を更新する。
                    eventType = EventType.SIGHT;
                    sightSession(session, eventType, session, events);

                    // セッションの関連付けの追加、削除となったtagIdを取得
                    ListUtils.diff(session.linkedKeys, status.linkedKeys, linkedKeysToAdd, linkedKeysToRemove);

                    // セッション状態が変化した場合はセッションを保存対象とする
                    if (linkedKeysToAdd.size() != 0
                            || linkedKeysToRemove.size() != 0) {
                        // A found session is queued for saving only when the diff lists are
                        // non-empty. A plain sighting updates lastSeenAt in memory but writes
                        // nothing.
                        saveSessions.add(new Pair<>(true, session));
                    }
                }

                // セッションの関連付けを取得して処理する。
                // セッションに関連づけられたタグセッション（タグIDとしても扱う）が今回取得された場合の処理。
                for (String tagId : new ArrayList<>(status.linkedKeys)) {

                    // タグIDが取得できなければ何もしない
                    if (tagId == null) {
                        // Null keys in the state's list are skipped.
                        continue;
                    }

                    // タグセッションを探す
                    Session tagSession = this.findSession(true, status.tagType, tagId);
                    // A missing tag session is created with tagged set, linked both ways to the
                    // traffic session, then started. Its ARRIVE event names the traffic session
                    // and that session's event type as the trigger.
                    if (tagSession == null) {
                        // タグセッションが取得できなかった。新規で作成してセッション開始
                        tagSession = new Session(status.tagType, tagId);
                        tagSession.tagged = true;

                        // セッション同士を関連づける
                        linkSessions(session, tagSession);

                        // For example, a new WIFI state "ap1" linked to ["t1"] yields ARRIVE for
                        // ap1, then ARRIVE for t1 triggered by ap1 with ARRIVE. Both are saved
                        // with true, and ap1 is written with ["t1"] because the save happens after
                        // linking.
                        this.arriveSession(session, eventType, tagSession, events, saveSessions);
                    } else {
                        // タグセッションが取得できた
                        // セッション同士を関連付けて見聞される
                        linkSessions(session, tagSession);

                        // セッション見聞処理
                        sightSession(session, eventType, tagSession, events);
                    }
                }

                // 今回取得したトラフィックセッションから削除されたtagIDがあれば処理する
                for (String tagId : linkedKeysToRemove) {
                    // A null key is only logged; it then goes through the same lookup as any other
                    // key and, since no tag session is stored under null, falls to the branch that
                    // removes it from the list.
                    if (tagId == null) {
                        String log = "PPSessionManager#processInStatus tagId==null sessionType:"
                                + status.tagType + " key:" + status.key;
                        Logger.logDiagnostic();
                    }
                    Session tagSession = this.findSession(true, status.tagType, tagId);
                    if (tagSession != null) {
                        unlinkSessions(session,  tagSession);

                        // Once the link is broken both ways, the tag session departs only if no
                        // other session still links to it; otherwise it is saved with its shorter
                        // list. For example, if t1 is linked from ap1 and ap2 and ap1 drops t1, t1
                        // keeps ["ap2"] and is saved.
                        if (tagSession.linkedKeys.size() == 0) {
                            this.departSession(session, eventType, tagSession, events, saveSessions);
                        } else {
                            saveSessions.add(new Pair<>(true, tagSession));
                        }
                    } else {
                        // With no tag session found, the stale key is simply removed from this
                        // session's list.
                        session.linkedKeys.remove(tagId);
                    }
                }
            }
        }

        // All changes in the batch are written in one call after every state has been processed.
        this.store.saveSessions(context, saveSessions);

        return events;
    }

    /**
     * セッション終了処理
     *
     * @param context  実行コンテキスト
     * @param states セッションステータスリスト
     * @return セッションイベントリスト
     */
    public synchronized List<SessionEvent> endSessions(final Context context,
                                                       final List<Session> states) {
        if (context == null) {
            return null;
        }
        if (states == null || states.size() == 0) {
            return null;
        }

        this.restoreSessions(context);

        ArrayList<Session> statusCopy = new ArrayList<>(states);

        // Each listed state with a known plain session departs, together with any tag session that
        // loses its last link.
        return this.departSessions(context, statusCopy);
    }

    /**
     * セッションを取得するメソッド
     *
     * @param context 実行コンテキスト
     * @param tagType タグタイプ
     * @param key キー
     * @return 対応するセッション
     */
    public synchronized Session getSession(final Context context, final TagType tagType,
                                           final String key) {
        if (context == null) {
            return null;
        }
        if (tagType == null || key == null) {
            return null;
        }

        this.restoreSessions(context);
        // Only the plain-session map is searched here.
        return this.findSession(false, tagType, key);
    }

    /**
     * セッションリストを取得する
     *
     * @param context 実行コンテキスト
     * @param tagType タグタイプ
     * @return セッションリストDictionary
     */
    public synchronized HashMap<String, Session> getSessions(final Context context,
                                                             final TagType tagType) {
        if (context == null) {
            return null;
        }

        this.restoreSessions(context);

        // A shallow copy of the inner map is returned, so callers cannot change the manager's map
        // through it, although the Session objects inside are shared. An unknown or null type
        // gives an empty map.
        HashMap<String, Session> sessions = this.sessions.get(tagType);
        if (sessions != null) {
            return new HashMap<>(sessions);
        }

        return new HashMap<>();
    }

    /**
     * 指定されたタグタイプに関するすべてのセッションを終了する
     *
     * @param context コンテキスト
     * @param tagType タグタイプ
     */
    public synchronized void endAllSessions(final Context context, final TagType tagType) {
        if (context == null) {
            return;
        }
        if (tagType == null) {
            return;
        }

        this.restoreSessions(context);

        ArrayList<Pair<Boolean, Session>> pairs = new ArrayList<>();

        HashMap<String, Session> map = this.sessions.get(tagType);
        // The values are copied into a set first, because removeSession deletes from this same
        // inner map and iterating it directly would fail.
        HashSet<Session> copiedSet = map != null ? new HashSet<>(map.values()) : new HashSet<Session>();
        if (copiedSet != null) {
            for (Session session : copiedSet) {
                // No events are produced here. Every session of the type, plain first and then
                // tagged, is removed from memory and queued with false.
                this.removeSession(session);
                pairs.add(new Pair<>(false, session));
            }
        }

        map = this.tagSessions.get(tagType);
        copiedSet = map != null ? new HashSet<>(map.values()) : new HashSet<Session>();
        if (copiedSet != null) {
            for (Session session : copiedSet) {
                this.removeSession(session);
                pairs.add(new Pair<>(false, session));
            }
        }

        // All removals are written in one call.
        this.store.saveSessions(context, pairs);
    }

    /**
     * セッションの復元を行う.
     *
     * @param context 実行コンテキスト
     */
    private void restoreSessions(final Context context) {
        // The load runs only once per process. Because store is set before loading, a non-null
        // store means the restore already ran, even if that load found nothing.
        if (this.store != null) {
            return;
        }

        this.store = new DbSessionStore();
        final List<Session> restoredSessions = this.store.loadSessions(context);
        if (restoredSessions == null) {// 空の場合はセッション復元は不要
            return;
        }

        // Clearing both maps makes the loaded rows their only content; putSession routes each row
        // by its tagged flag.
        this.sessions.clear();
        this.tagSessions.clear();

        // セッションをメモリ上に展開
        for (Session session : restoredSessions) {
            if (session == null) {
                continue;
            }

            this.putSession(session);
        }

        final ArrayList<Pair<Boolean, Session>> saveSessions = new ArrayList<>();

        final Set<Session> endSessions = new HashSet<>();
        for (HashMap<String, Session> map : this.tagSessions.values()) {
            if (map == null) {
                continue;
            }

            // Every loaded tag session starts as a candidate for removal; those relinked below are
            // taken out of this set.
            endSessions.addAll(map.values());
        }

        // タグセッションがないセッションのリンクアウト対象をタグセッションに変換して
        // セッションを復元し、セッションにアクティブなリンクを復元する
        for (Session session : restoredSessions) {
            if (session == null) {
                continue;
            }

            // Only plain sessions that have links are walked. For example, if ap1 was saved with
            // ["t1","t2"] and only t1 exists as a tag session, t1 is relinked and kept, while t2
            // is created and saved with true.
            if (!session.tagged && session.linkedKeys != null && session.linkedKeys.size() != 0) {
                for (String linkedKey : new ArrayList<>(session.linkedKeys)) {
                    if (linkedKey == null) {
                        continue;
                    }
                    Session tagSession =
                            this.findSession(true, session.tagType, linkedKey);

                    if (tagSession == null) {
                        // タグセッションが見つからない場合、セッションからタグセッションのデータを作成
                        tagSession = new Session(session.tagType, linkedKey);
                        // A recreated tag session gets a fresh uuid and tagged set, but no arrival
                        // or last-seen date.
                        tagSession.uuid = UUID.randomUUID().toString();
                        tagSession.tagged = true;

                        this.putSession(tagSession);
                        saveSessions.add(new Pair<>(true, tagSession));
                    }

                    // セッション同士を関連づける
                    linkSessions(session, tagSession);

                    // リンクが復元されたタグセッションは終了対象から除外する
                    endSessions.remove(tagSession);
                }
            }
        }

        // Tag sessions no longer reached by any plain session are queued with false, and no DEPART
        // events are raised for them here.
        for (Session session  : endSessions) {
            saveSessions.add(new Pair<>(false, session));
        }

        // The rebuilt tag sessions and the removals are written in one call.
        this.store.saveSessions(context, saveSessions);
    }

    /**
     * セッション出発処理. <p>イベントの配列を返す.
     *
     * @param context 実行コンテキスト
     * @param states セッションステート配列
     * @return イベント配列
     */
    private ArrayList<SessionEvent> departSessions(final Context context,
                                                   final List<Session> states) {
        final ArrayList<Pair<Boolean, Session>> saveSessions = new ArrayList<>();

        final ArrayList<SessionEvent> result = new ArrayList<>();

        // 発見されたセッションリストの全てのステータスを処理する。
        for (Session status : states) {
            if (status.tagType != null && status.key != null) {
                Session searchSession = this.findSession(false, status.tagType,
                        status.key);

                // A state with no matching plain session produces no event.
                if (searchSession == null) {
                    continue;
                }

                // The plain session departs first, with itself as the trigger, before its links
                // are walked.
                this.departSession(searchSession, EventType.DEPART,
                        searchSession, result, saveSessions);

                // The key list is copied before the walk, because unlinkSessions removes from it
                // during the loop.
                if (searchSession.linkedKeys != null && searchSession.linkedKeys.size() != 0) {
                    // セッションの関連付けを取得して処理する。

                    for (String linkedKey : new ArrayList<>(searchSession.linkedKeys)) {

                        // タグセッションを探す
                        Session tagSession = this.findSession(true, status.tagType,
                                linkedKey);
                        // A key with no matching tag session is skipped.
                        if (tagSession == null) {
                            continue;
                        }

                        // 関連付けを解除
                        unlinkSessions(searchSession, tagSession);

                        // A tag session left with no links departs, with the plain session and
                        // DEPART as its trigger; otherwise it is saved with its reduced list.
                        if (tagSession.linkedKeys.size() == 0) {
                            // 所属セッションが存在しなくなったのでセッション終了
                            this.departSession(searchSession, EventType.DEPART, tagSession, result, saveSessions);
                        } else {
                            saveSessions.add(new Pair<>(true, tagSession));
                        }
                    }
                }
            }
        }

        // All departures and updates of the batch are written in one call.
        this.store.saveSessions(context, saveSessions);

        return result;
    }

    /**
     * セッション格納メソッド
     *
     * @param session セッション
     */
    private void putSession(final Session session) {
        if (session == null) {
            return;
        }

        final TagType tagType = session.tagType;
        final String key = session.key;

        // A session without a type or key is not stored, so findSession can never return it.
        if (tagType == null || key == null) {
            return;
        }

        HashMap<TagType, HashMap<String, Session>> sessionsMap;

        // The tagged flag picks the map, so the same key can exist once in each map.
        if (session.tagged) {
            sessionsMap = this.tagSessions;
        } else {
            sessionsMap = this.sessions;
        }

        HashMap<String, Session> map = sessionsMap.get(tagType);
        if (map == null) {
            map = new HashMap<>();
            sessionsMap.put(tagType, map);
        }

        // An existing entry with the same key is replaced.
        map.put(key, session);
    }

    /**
     * セッションの検索を行うメソッド
     *
     * @param isTagSession  タグセッションかどうか
     * @param tagType       タグタイプ
     * @param key           キー
     * @return ヒットしたセッション
     */
    private Session findSession(final boolean isTagSession, final TagType tagType, final String key) {
        HashMap<TagType, HashMap<String, Session>> sessionsMap;

        if (isTagSession) {
            sessionsMap = this.tagSessions;
        } else {
            sessionsMap = this.sessions;
        }

        HashMap<String, Session> map = sessionsMap.get(tagType);
        // A type that has no inner map yet simply has no sessions.
        if (map == null) {
            return null;
        }

        return map.get(key);
    }

    /**
     * セッション削除処理
     *
     * @param session セッション
     */
    private void removeSession(final Session session) {
        final TagType tagType = session.tagType;
        final String key = session.key;

        // Only a null tag type stops removal; a null key just removes nothing.
        if (tagType == null) {
            return;
        }

        HashMap<TagType, HashMap<String, Session>> sessionsMap;

        if (session.tagged) {
            sessionsMap = this.tagSessions;
        } else {
            sessionsMap = this.sessions;
        }

        HashMap<String, Session> map = sessionsMap.get(tagType);
        if (map == null) {
            return;
        }

        map.remove(key);

        // Empty inner maps are dropped, so the outer map keeps only types that have at least one
        // session.
        if (map.size() == 0) {
            sessionsMap.remove(tagType);
        }
    }

    /**
     * セッション開始処理
     * 引数に指定された設定値で引数のセッション情報からセッション開始のステータスデータを返却する
     *
     * @param usingSession 対応するtrafficSession
     * @param usingEventType 契機となったイベントのeventType
     * @param targetSession 開始対象のセッション
     * @param results イベント結果配列
     * @param saveSessions 保存対象セッションリスト
     *
     */
    private void arriveSession(final Session usingSession, final EventType usingEventType,
                               final Session targetSession,
                               final ArrayList<SessionEvent> results,
                               final ArrayList<Pair<Boolean, Session>> saveSessions) {
        // セッション開始処理
        targetSession.arrivedAt = new Date();
        // lastSeenAt starts as the same Date object as arrivedAt. Each arrival draws a new random
        // uuid, so a session that departs and later returns gets a different uuid.
        targetSession.lastSeenAt = targetSession.arrivedAt;
        targetSession.uuid = UUID.randomUUID().toString();

        // セッションを保存対象とする
        putSession(targetSession);

        // セッション開始のイベントを作成して格納
        results.add(createEvent(targetSession, EventType.ARRIVE, usingSession, usingEventType));
        // Arrivals are always queued with true.
        saveSessions.add(new Pair<>(true, targetSession));
    }

    /**
     * セッションを見聞するメソッド.
     * 引数に指定された設定値で引数のセッション情報からセッション見聞時のステータスを返却する
     *
     * @param usingSession 対応するtrafficSession
     * @param usingEventType 契機となったイベントのeventType
     * @param targetSession 見聞対象のセッション
     * @param results イベント結果配列
     */
    private static void sightSession(final Session usingSession, final EventType usingEventType,
                                     final Session targetSession,
                                     final ArrayList<SessionEvent> results) {
        // セッション見聞処理
        targetSession.lastSeenAt = new Date();

        // セッション見聞イベントを作成して格納
        results.add(createEvent(targetSession, EventType.SIGHT, usingSession, usingEventType));
    }

    /**
     * セッション離脱処理
     * 進行中セッションを終了しイベント状態を返却する
     *
     * @param usingSession 対応するtrafficSession
     * @param usingEventType 契機となったイベントのeventType
     * @param targetSession 離脱対象のセッション
     * @param results イベント結果配列
     * @param saveSessions セッション保存対象リスト
     */
    private void departSession(final Session usingSession, final EventType usingEventType,
                               final Session targetSession,
                               final ArrayList<SessionEvent> results,
                               final ArrayList<Pair<Boolean, Session>> saveSessions) {
        // セッション離脱処理
        this.removeSession(targetSession);
        // セッション離脱イベントを作成して格納
        results.add(createEvent(targetSession, EventType.DEPART, usingSession, usingEventType));
        // Departures are queued with false, the same flag that endAllSessions and restoreSessions
        // use for the sessions they drop.
        saveSessions.add(new Pair<>(false, targetSession));
    }

    /**
     * セッションを相互にリンクさせる.
     * セッション間にリンクを張る。
     *
     * @param session A ユーザセッション
     * @param tagSession B タグセッション
     */
    private static void linkSessions(final Session session, final Session tagSession) {
        // Each side records the other's key at most once, so repeated sightings do not grow the
        // lists.
        if (!session.linkedKeys.contains(tagSession.key)) {
            session.linkedKeys.add(tagSession.key);
        }
        if (!tagSession.linkedKeys.contains(session.key)) {
            tagSession.linkedKeys.add(session.key);
        }
    }

    /**
     * セッションから相互のリンクを解除する.
     *
     * @param session セッション 対象セッションA
     * @param targetSession セッション 対象セッションB
     */
    private static void unlinkSessions(final Session session, final Session targetSession) {
        // List.remove(Object) drops only the first match. Because linkSessions keeps keys unique,
        // one call clears the link on each side.
        session.linkedKeys.remove(targetSession.key);
        targetSession.linkedKeys.remove(session.key);
    }

    /**
     * イベント生成メソッド
     *
     * @param session セッション
     * @param type タイプ
     * @param usingSession 中継セッション
     * @param usingEventType 中継セッションのイベントタイプ
     * @return セッションイベント
     */
    private static SessionEvent createEvent(final Session session, final EventType type,
                                            final Session usingSession, final EventType usingEventType) {
        SessionEvent event = new SessionEvent();
        // Both sessions are copied, so later changes in the manager do not alter an event already
        // returned.
        event.session = new Session(session);
        event.type = type;
        event.target = new Session(usingSession);
        event.targetType = usingEventType;

        return event;
    }

    /**
     * セッションイベント
     */
    public static final class SessionEvent {
        /**
         * ユーザーセッション
         */
        public Session session;

        /**
         *  イベントタイプ
         */
        public EventType type;

        /**
         * 対象セッション
         */
        public Session target;

        /**
         *  対象セッションイベントタイプ
         */
        public EventType targetType;

        @Override
        public String toString() {
            // For example, a plain WIFI session ap1 that arrived prints as its uuid followed by
            // "(session/WIFI/ap1/ARRIVE"; a null session or tagType makes this throw.
            return this.session.uuid
                    + "("
                    + (this.session.tagged ? "tagsession/" : "session/")
                    + this.session.tagType.toString() + "/"
                    + this.session.key + "/"
                    + this.type.toString();
        }
    }

    /**
     * トラフィックセッション
     */
    public static final class Session {
        /**
         * タグセッションフラグ
         */
        public Boolean tagged = false;

        /**
         * タグタイプ
         */
        public TagType tagType;

        /**
         * キー
         */
        public String key;

        /**
         * 紐づけを持つセッション配列(keyの配列)
         */
        public final List<String> linkedKeys;

        /**
         * セッションUUID (セッション開始ごとに発行する)
         */
        public String uuid;

        /**
         * セッション開始日時
         */
        public Date arrivedAt;

        /**
         * 最終見聞日時
         */
        public Date lastSeenAt;

        /**
         *  コンストラクタ
         *
         * @param tagType 種類
         * @param key     キー
         * @param linkedKeys リンクキーセット
         */
        public Session(final TagType tagType, final String key, final List<String> linkedKeys) {
            this.tagType = tagType;
            this.key = key;
            // The given list is copied, so it stays separate from the session. A null list gives
            // an empty one, which keeps linkedKeys non-null for linkSessions and unlinkSessions.
            if (linkedKeys != null) {
                this.linkedKeys = new ArrayList<>(linkedKeys);
            } else {
                this.linkedKeys = new ArrayList<>();
            }
        }

        /**
         *  コンストラクタ
         *
         * @param tagType 種類
         * @param key    キー
         */
        public Session(final TagType tagType, final String key) {
            this.tagType = tagType;
            this.key = key;
            this.linkedKeys = new ArrayList<>();
        }

        /**
         * コピーコンストラクタ
         *
         * @param src コピー元セッション
         */
        public Session(final Session src) {
            this.tagged = src.tagged;
            this.tagType = src.tagType;
            this.key = src.key;
            // linkedKeys and both dates are rebuilt as new objects. The copy shares only the
            // immutable Boolean, String and enum values with src.
            this.linkedKeys = new ArrayList<>(src.linkedKeys);
            this.uuid = src.uuid;
            if (src.arrivedAt != null) {
                this.arrivedAt = new Date(src.arrivedAt.getTime());
            }
            if (src.lastSeenAt != null) {
                this.lastSeenAt = new Date(src.lastSeenAt.getTime());
            }
        }
    }
}
