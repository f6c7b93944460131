/*
 * Turns beacon-level arrive, sighting and depart events into tag-level arrive, visit and depart
 * events. Tag sessions are stored lines, parsed into a tag ID, session ID, start time and a
 * comma-joined list of beacon keys. A separate set of beacon session lines supplies per-beacon
 * data. A tag with no session gets sendTagEnter, which broadcasts an arrival and saves a new
 * session. A tag with a session gets sendBeaconVisit, which broadcasts a visit and rewrites the
 * session with the beacon added. When the last beacon of a session goes, a departure is broadcast
 * and the session cleared. Each broadcast is paired with a log report whose variant depends on the
 * beacon or tag kind.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.dispatch.BeaconBroadcaster;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.visit.BeaconSessionRecorder;
import jp.evvetro.android.obfuscated.visit.BeaconVisitBase;
import jp.evvetro.android.obfuscated.visit.DepartSessionRecorder;
import jp.evvetro.android.obfuscated.visit.TagDepartRecorder;
import jp.evvetro.android.obfuscated.visit.TagVisitRecorder;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.session.BeaconSession;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * タグ単位の訪問ライフサイクル通知本体。
 * セッションの開始・継続更新・終了判定に基づき、該当タグの到来・更新・離脱イベントを送信・削除する。
 */
public final class VisitDispatcher extends SessionStore  {

    /**
     * ビーコンへの新規到来処理。
     * ビーコンに紐付くすべてのタグに対して到来/訪問を判定・振り分けする。
     * 既存セッションがある場合は更新、ない場合は新規到来とする。
     *
     * @param context   アプリケーションコンテキスト
     * @param beaconKey ビーコン識別キー
     * @param visit     到来ビジットオブジェクト
     */
    public static void onVisitArrive(Context context, String beaconKey, PPiBeaconVisit visit) {
        List<String> sessionLines = loadTagSessionLines(context);
        // A null or empty session list is handled the same way: every tag of the beacon is treated
        // as newly arrived.
        boolean hasSessions = (sessionLines != null && 0 != sessionLines.size());

        if (!hasSessions) {
            sendAllTags(context, beaconKey, visit);
            return;
        }

        List<PPiBeaconTag> tags = visit.getPPiBeacon().getTags();
        if (tags == null) return;
        for (PPiBeaconTag tag : tags) {
            // The session is found by tag ID. A null or empty line means this tag has no session
            // yet.
            String sessionLine = findBeaconTagSession(sessionLines, tag.getTagId());

            if (TextUtils.isEmpty(sessionLine)) {
                // セッションなし → 新規到来
                sendTagEnter(context, beaconKey, tag, visit);
            } else {
                // セッションあり → ビーコン追加更新
                BeaconSession session = parseBeaconTagSession(sessionLine);
                // sendBeaconVisit ignores the call unless the parsed session's tag ID equals this
                // tag's ID.
                sendBeaconVisit(context, session, visit, beaconKey, tag);
            }
        }
    }

    /**
     * ビーコンの存在（Sighting）処理。
     * 二段階で処理: 第一段階ではセッションのないタグを検出して到来イベントを送信、
     * 第二段階で既存セッションを判定する。
     * ビーコンにタグがある場合 → 各タグについて訪問更新。
     * タグがなくセッションのビーコンが今回ビーコンのみ → セッション終了。
     * タグがなくセッションに今回ビーコンを含む → 今回ビーコンを除外して更新。
     *
     * @param context   アプリケーションコンテキスト
     * @param beaconKey ビーコン識別キー
     * @param visit     存在ビジットオブジェクト
     */
    public static void onVisitSighting(Context context, String beaconKey, PPiBeaconVisit visit) {
        // Unlike onVisitArrive, a null context or visit returns quietly here.
        if (context == null || visit == null) return;

        // Sessions are loaded once, before phase 1. Sessions saved by sendTagEnter during phase 1
        // are not in this list, so phase 2 does not update those tags again.
        List<String> sessionLines = loadTagSessionLines(context);
        if (sessionLines == null || 0 == sessionLines.size()) {
            sendAllTags(context, beaconKey, visit);
            return;
        }

        // Phase 1: 全タグをスキャンして新規セッション到来を検出
        List<PPiBeaconTag> visitTags = visit.getPPiBeacon().getTags();
        if (visitTags != null) {
            for (PPiBeaconTag tag : visitTags) {
                boolean hasSession = false;
                // Every line is re-parsed for every tag, so the cost grows with tags × sessions.
                for (String line : sessionLines) {
                    BeaconSession s = parseBeaconTagSession(line);
                    if (TextUtils.equals(tag.getTagId(), s.getTagId())) {
                        hasSession = true;
                        break;
                    }
                }
                if (!hasSession) {
                    // 新規到来: 到来イベント送信
                    sendTagEnter(context, beaconKey, tag, visit);
                }
            }
        }

        // Phase 2: 既存セッションの処理
        for (String sessionLine : sessionLines) {
            BeaconSession session = parseBeaconTagSession(sessionLine);

            // Every tag of the visit is paired with every session. sendBeaconVisit drops pairs
            // whose tag IDs differ, so each session is updated at most once per matching tag.
            if (null != visit.getPPiBeacon().getTags() && 0 != visit.getPPiBeacon().getTags().size()) {
                // 全タグの訪問イベント送信
                for (PPiBeaconTag t : visit.getPPiBeacon().getTags()) {
                    sendBeaconVisit(context, session, visit, beaconKey, t);
                }
            } else {
                String tagBeacons = session.getBeaconIds();

                // An exact match means the sighted beacon is the only one in the session, so the
                // whole tag session ends. Otherwise the beacon is just dropped from the list.
                if (TextUtils.equals(tagBeacons, beaconKey)) {
                    // 今回ビーコンのみのセッション → 終了イベント送信
                    List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
                    // This visit alone is passed as the pending list, so sendSessionForBeacon
                    // decides the departure from this visit only.
                    visits.add(visit);
                    sendSessionForBeacon(context, visits, sessionLine);
                } else if (tagBeacons.contains(beaconKey)) {
                    // 今回ビーコンを除外して更新
                    removeBeaconSession(context, session, beaconKey);
                }
            }
        }
    }

    /**
     * ビーコンからの離脱処理。
     * セッション中タグがありセッションのビーコンが今回ビーコンのみ → タグ離脱を通知してセッションを終了。
     * セッション中タグがありそれ以外 → 今回ビーコンを加えて訪問更新。
     * ビーコンにタグがない場合はセッションのビーコン ID で終了または除外を判定する。
     *
     * @param context   アプリケーションコンテキスト
     * @param beaconKey ビーコン識別キー
     * @param visit     離脱ビジットオブジェクト
     */
    public static void onVisitDepart(Context context, String beaconKey, PPiBeaconVisit visit) {
        List<String> sessionLines = loadTagSessionLines(context);
        // Without sessions there is nothing to end, and a depart never creates arrivals.
        if (sessionLines == null || 0 == sessionLines.size()) return;

        // For a beacon without tags, this uses the same end-or-shrink rule as the tagless branch
        // of onVisitSighting, applied to every session.
        if (null == visit.getPPiBeacon() || null == visit.getPPiBeacon().getTags() || 0 == visit.getPPiBeacon().getTags().size()) {
            // タグのないビーコンの場合はセッションの beaconIds で判定
            for (String sessionLine : sessionLines) {
                BeaconSession session = parseBeaconTagSession(sessionLine);
                String tagBeacons = session.getBeaconIds();
                if (TextUtils.equals(tagBeacons, beaconKey)) {
                    List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
                    visits.add(visit);
                    sendSessionForBeacon(context, visits, sessionLine);
                } else if (tagBeacons.contains(beaconKey)) {
                    removeBeaconSession(context, session, beaconKey);
                }
            }
            return;
        }

        // Only the departing beacon's own tags are examined. Sessions of other tags are left
        // untouched in this branch.
        for (PPiBeaconTag tag : visit.getPPiBeacon().getTags()) {
            String sessionLine = findBeaconTagSession(sessionLines, tag.getTagId());
            // Tags without a session are skipped here; arrivals are handled only by onVisitArrive
            // and onVisitSighting.
            if (sessionLine == null) continue;

            BeaconSession session = parseBeaconTagSession(sessionLine);
            String tagBeacons = session.getBeaconIds();

            // The session's only beacon is the departing one, so the tag departs.
            if (TextUtils.equals(tagBeacons, beaconKey)) {
                // 今回ビーコンのみのセッション → タグ離脱を通知してセッションをクリア
                PPiBeaconTagVisit tagVisit = TagDepartRecorder.createTagDepartVisit(tag, visit, buildBeaconVisits(context, session, beaconKey), session);
                BeaconBroadcaster.notifyBeaconTagDepart(context, tagVisit);
                // The session is cleared by its session ID only after the departure broadcast has
                // been sent.
                TagDepartRecorder.clearTagSession(context, tagVisit.getBeaconTagSessionID());

                long start = DateUtils.toMillis(tagVisit.getStartTime());
                long update = DateUtils.toMillis(tagVisit.getLastUpdateTime());
                // A PPPPBeacon gets the PP-beacon report; any other beacon type gets the iBeacon
                // report. The same split is used in sendTagEnter and sendBeaconVisit.
                if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
                    ErrorReporter.reportPpBeaconTagDepart(context, tag.getTagId(), tagVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(tagVisit.getDwellTime()));
                } else {
                    ErrorReporter.reportIBeaconTagDepart(context, tag.getTagId(), tagVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(tagVisit.getDwellTime()));
                }
            } else {
                // ビーコン訪問として更新
                sendBeaconVisit(context, session, visit, beaconKey, tag);
            }
        }
    }

    /**
     * セッション即時送信処理。
     * 蓄積されたタグセッションごとに保留中ビジットを照合して送信し、
     * その後セッション送信ファイルを処理する。
     *
     * @param context         アプリケーションコンテキスト
     * @param pendingVisits   保留中のビジットリスト
     */
    public static void sendSessions(Context context, List<PPiBeaconVisit> pendingVisits) {
        // Matching only happens when pending visits and tag sessions both exist. Each session is
        // then offered the full pending list.
        if (pendingVisits != null && 0 < pendingVisits.size()) {
            List<String> sessionLines = loadTagSessionLines(context);
            if (sessionLines != null && 0 != sessionLines.size()) {
                for (String sessionLine : sessionLines) {
                    sendSessionForBeacon(context, pendingVisits, sessionLine);
                }
            }
        }
        // The tag session file is deleted whether or not anything was sent above, including when
        // pendingVisits is null or empty.
        FileUtils.deleteFile(context, "pp_t_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"));
    }

    /**
     * 遅延訪問再送処理。
     * 蓄積済みセッションを走査し、保留中ビジットがあればセッションごとに送信する。
     * 保留中ビジットがなく、タグ情報を取得できないセッションは終了イベントを送信する。
     *
     * @param context         アプリケーションコンテキスト
     * @param pendingVisits   未配送の保留中ビジットリスト
     */
    public static void sendPendingVisits(Context context, List<PPiBeaconVisit> pendingVisits) {
        List<String> sessionLines = loadTagSessionLines(context);
        if (sessionLines == null || 0 == sessionLines.size()) return;

        for (String sessionLine : sessionLines) {
            // With no pending visits, only sessions whose tag has no beacon-tag rows in the
            // database are ended. Sessions whose tag still has rows are kept.
            if (pendingVisits == null || 0 == pendingVisits.size()) {
                BeaconSession session = parseBeaconTagSession(sessionLine);
                // タグに紐づくビーコンを取得
                List<BeaconTag> beaconTags = BeaconDbAccess.getBeaconTags(context, session.getTagId());
                if (beaconTags == null || 0 == beaconTags.size()) {
                    String tagBeacons = session.getBeaconIds();

                    List<String> beacons = Arrays.asList(tagBeacons.split(","));
                    if (beacons != null && 0 != beacons.size()) {
                        List<PPiBeaconVisit> visits = null;
                        // The first key that splitKey can parse triggers building visits for all
                        // of the session's beacons (null excludes none), and the loop stops. If no
                        // key parses, visits stays null.
                        for (String kid : beacons) {
                            String[] keys = splitKey(kid);
                            if (keys == null) {
                                continue;
                            }
                            visits = buildBeaconVisits(context, session, null);
                            break;
                        }
                        // The tag is rebuilt with empty name and kind. Because the kind is not
                        // "p", sendTagSession files the iBeacon departure report for it.
                        PPiBeaconTag tag = new PPiBeaconTag(session.getTagId(), "", "");
                        PPiBeaconTagVisit ppVisit = TagDepartRecorder.createTagDepartVisit(tag, null, visits, session);
                        sendTagSession(ppVisit, context);
                    }
                }
            } else {
                // With pending visits present, every session goes through the same matching as
                // sendSessions.
                sendSessionForBeacon(context, pendingVisits, sessionLine);
            }
        }
    }

    /**
     * タグ到来送信。
     * タグ到来を BeaconBroadcaster で通知し、タグセッションを保存してログを送信する。
     *
     * @param context   アプリケーションコンテキスト
     * @param beaconKey ビーコン識別キー
     * @param tag       対象タグ
     * @param visit     到来ビジットオブジェクト
     */
    private static void sendTagEnter(Context context, String beaconKey, PPiBeaconTag tag, PPiBeaconVisit visit) {
        // The arrival is broadcast before the session is saved, so a listener runs before the
        // stored session exists.
        PPiBeaconTagVisit tagVisit = TagVisitRecorder.createTagVisit(visit, tag);

        BeaconBroadcaster.notifyBeaconTagArrive(context, tagVisit);
        // A new session starts with beaconKey as its only beacon and the tag visit's session ID
        // and start time.
        TagVisitRecorder.saveTagSession(context, tag.getTagId(), beaconKey, tagVisit.getBeaconTagSessionID(), tagVisit.getStartTime());
        long start = DateUtils.toMillis(tagVisit.getStartTime());
        long update = DateUtils.toMillis(tagVisit.getLastUpdateTime());
        if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
            ErrorReporter.reportPpBeaconTagArrive(context, tag.getTagId(), tagVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(tagVisit.getDwellTime()));
        } else {
            ErrorReporter.reportIBeaconTagArrive(context, tag.getTagId(), tagVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(tagVisit.getDwellTime()));
        }
    }

    /**
     * ビーコンビジット送信。
     * セッションのタグ一致時のみ処理。今回ビジットを先頭に、同じタグに紐付く
     * 他ビーコンのセッションから構築したビジットを加えてタグ訪問イベントを通知する。
     * セッションに今回ビーコンを追加してセッションファイルへ保存し、ログを送信する。
     *
     * @param context   アプリケーションコンテキスト
     * @param session   現在のセッション情報
     * @param visit     今回の訪問ビジットオブジェクト
     * @param beaconKey 追加するビーコンキー
     * @param tag       対象タグ
     */
    private static void sendBeaconVisit(Context context, BeaconSession session, PPiBeaconVisit visit, String beaconKey, PPiBeaconTag tag) {
        // This guard lets callers pass any session-tag pair; only pairs with the same tag ID do
        // anything.
        if (session == null || !session.getTagId().equals(tag.getTagId())) return;

        String tagBeacons = session.getBeaconIds();
        List<String> beacons = new ArrayList<String>();
        // The split result is copied into an ArrayList because the list from Arrays.asList cannot
        // grow, and beaconKey may be appended later.
        beacons.addAll(Arrays.asList(tagBeacons.split(",")));

        List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
        // The current visit is always first in the bundled list. Visits for the tag's other
        // beacons follow it.
        visits.add(visit);

        // ビーコンセッション全件取得
        List<String> sessionLines = loadSessionLines(context);
        // タグに紐づくビーコンを取得
        if (sessionLines != null && 0 < sessionLines.size()) {
            List<BeaconTag> beaconTags = BeaconDbAccess.getBeaconTags(context, tag.getTagId());
            if (beaconTags != null && 0 < beaconTags.size()) {
                // Other beacons of this tag that have a beacon session line are rebuilt as visits.
                // beaconKey is excluded so the current beacon is not listed twice.
                List<PPiBeaconVisit> tagVisits = buildVisits(context, beaconTags, sessionLines, beaconKey);
                if (tagVisits != null && 0 < tagVisits.size()) {
                    visits.addAll(tagVisits);
                }
            }
        }

        // タグを基準にビーコン到着ビジットの同梱
        PPiBeaconTagVisit ppVisit = BeaconSessionRecorder.createTagDepartVisitFromInfo(tag, visit, visits, session);

        // タグ訪問イベントをBroadcastで送信
        BeaconBroadcaster.notifyBeaconTagVisit(context, ppVisit);

        // 今回ビーコンを追加してセッションを更新
        if (!tagBeacons.contains(beaconKey)) {
            // For example, session beacons "b1" plus beaconKey "b2" are saved as [b1, b2]. If the
            // key is already present the list is saved unchanged.
            beacons.add(beaconKey);
        }
        if (beacons == null || 0 == beacons.size()) return;
        // The session keeps its ID and start time; only the last-update time moves to now.
        BeaconSessionRecorder.saveTagSessionWithBeacons(context, session.getTagId(), beacons, session.getSessionId(), session.getStartTime(), new Date());

        // ログ: 訪問
        long start = DateUtils.toMillis(ppVisit.getStartTime());
        long update = DateUtils.toMillis(ppVisit.getLastUpdateTime());
        if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
            ErrorReporter.reportPpBeaconTagVisit(context, tag.getTagId(), ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
        } else {
            ErrorReporter.reportIBeaconTagVisit(context, tag.getTagId(), ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
        }
    }

    /**
     * ビーコンセッション削除（ビーコン除外更新）。
     * セッションのビーコンリストから指定ビーコンを除外して再保存する。
     *
     * @param context   アプリケーションコンテキスト
     * @param session   対象セッション
     * @param exitKid   除外するビーコンキー
     */
    private static void removeBeaconSession(Context context, BeaconSession session, String exitKid) {
        String tagBeaconIds = session.getBeaconIds();
        List<String> beacons = new ArrayList<String>();
        // For example, "b1,b2" with exitKid "b2" keeps [b1].
        for (String kid : tagBeaconIds.split(",")) {
            if (!kid.equals(exitKid)) beacons.add(kid);
        }
        // If removing the beacon leaves nothing, the method returns without saving, so the stored
        // session stays unchanged. Callers send a departure in that exact-match case instead.
        if (0 == beacons.size()) return;
        BeaconSessionRecorder.saveTagSessionWithBeacons(context, session.getTagId(), beacons, session.getSessionId(), session.getStartTime(), new Date());
    }

    /**
     * セッション送信処理。
     * セッション1件分のビーコンとタグを照合し、全ビーコンのビジットが揃えば終了イベントを送信する。
     * 揃わない場合は残りのビーコンでセッションを保存し直す。
     *
     * @param context         アプリケーションコンテキスト
     * @param pendingVisits   保留中のビジットリスト
     * @param line            送信対象のセッション行
     */
    private static void sendSessionForBeacon(Context context, List<PPiBeaconVisit> pendingVisits,
                                             String line) {
        BeaconSession session = parseBeaconTagSession(line);
        // Whether the tag still has beacon-tag rows in the database decides between the two paths
        // below.
        List<BeaconTag> beaconTags = BeaconDbAccess.getBeaconTags(context, session.getTagId());

        // When the tag has no rows, every pending visit whose beacon ID occurs in the session's
        // beacon list is bundled, and the departure is sent unconditionally.
        if (beaconTags == null || 0 == beaconTags.size()) {
            // セッションのタグ情報を取得できない場合の処理
            List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
            // pendingVisits must not be null. Every caller in this class passes a non-empty list.
            for (PPiBeaconVisit pv : pendingVisits) {
                if (pv == null) continue;

                String sessionKid = pv.getPPiBeacon().getBeaconID();
                if (session.getBeaconIds().contains(sessionKid)) {
                    visits.add(pv);
                }
            }

            PPiBeaconTag tag = new PPiBeaconTag(session.getTagId(), "", "");
            PPiBeaconTagVisit ppVisit = TagDepartRecorder.createTagDepartVisit(tag, null, visits, session);
            sendTagSession(ppVisit, context);
            return;
        }

        String tagBeaconIds = session.getBeaconIds();
        String[] beaconIdSplit = tagBeaconIds.split(",");
        if (beaconIdSplit == null || 0 == beaconIdSplit.length) return;

        List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
        List<String> otherBeaconIds = new ArrayList<String>();

        for (PPiBeaconVisit pv : pendingVisits) {
            if (pv == null || null == pv.getPPiBeacon()) continue;

            boolean isSelf = false;
            // A pending visit from a beacon without tags is counted as belonging to this session's
            // tag.
            if (null == pv.getPPiBeacon().getTags() || 0 == pv.getPPiBeacon().getTags().size()) {
                // タグ未取得のビーコンから来た場合、セッションのタグに一致させる
                isSelf = true;
            } else {
                for (PPiBeaconTag t : pv.getPPiBeacon().getTags()) {
                    if (t.getTagId().equals(session.getTagId())) {
                        isSelf = true;
                    }
                }
            }

            if (isSelf) {
                // セッションのビーコンごとに今回ビジットと照合
                for (String bid : beaconIdSplit) {
                    String sessionKid = pv.getPPiBeacon().getBeaconID();
                    if (session.getBeaconIds().contains(sessionKid)) {
                        if (bid.equals(sessionKid)) {
                            visits.add(pv);
                        } else {
                            otherBeaconIds.add(bid);
                        }
                    }
                }
            }
        }

        // The tag name and kind come from the database row, so sendTagSession's kind check sees
        // the stored kind.
        BeaconTag bt = findBeaconTag(beaconTags, session.getTagId());
        PPiBeaconTag tag = new PPiBeaconTag(bt.tagId, bt.tagName, bt.kind);
        PPiBeaconTagVisit ppVisit = TagDepartRecorder.createTagDepartVisit(tag, null, visits, session);

        // A departure requires one matched visit per beacon ID listed in the session.
        if (beaconIdSplit.length == visits.size()) {
            // 全ビーコンのビジットが揃った場合はタグセッション送信
            sendTagSession(ppVisit, context);
        } else {
            // If no other beacon ID was collected, nothing is saved or sent, and the stored
            // session stays as it was.
            if (otherBeaconIds != null && 0 < otherBeaconIds.size()) {
                // 別のビーコンがタグに紐付いている場合は既存で継続させる
                BeaconSessionRecorder.saveTagSessionWithBeacons(context, session.getTagId(), otherBeaconIds, session.getSessionId(), session.getStartTime(), new Date());
                // ログ: 訪問
                long start = DateUtils.toMillis(ppVisit.getStartTime());
                long update = DateUtils.toMillis(ppVisit.getLastUpdateTime());
                PPiBeaconVisit visit = ppVisit.getPpiBeaconVisit();
                if (visit != null && visit.getPPiBeacon() instanceof PPPPBeacon) {
                    ErrorReporter.reportPpBeaconTagVisit(context, tag.getTagId(), ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
                } else {
                    ErrorReporter.reportIBeaconTagVisit(context, tag.getTagId(), ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
                }
            }
        }
    }


    /**
     * タグセッション送信処理。
     * タグ離脱を BeaconBroadcaster で通知し、セッションクリア・ログ送信を行う。
     *
     * @param ppVisit   セッション送信用タグビジット
     * @param context   アプリケーションコンテキスト
     */
    private static void sendTagSession(PPiBeaconTagVisit ppVisit, Context context) {
        // タグ離脱イベントをBroadcastで送信
        BeaconBroadcaster.notifyBeaconTagDepart(context, ppVisit);
        // The session is cleared by ID right after the departure broadcast.
        TagDepartRecorder.clearTagSession(context, ppVisit.getBeaconTagSessionID());

        // ログ: 終了
        long start = DateUtils.toMillis(ppVisit.getStartTime());
        long update = DateUtils.toMillis(ppVisit.getLastUpdateTime());
        String tagId = null;
        PPiBeaconTag tag = ppVisit.getPPiBeaconTag();
        if (tag != null) {
            tagId = tag.getTagId();
        }
        // The report variant depends on the tag kind "p", not on the beacon class. A missing tag
        // uses the iBeacon report with a null tag ID.
        if (tag != null && TextUtils.equals(tag.getTagKind(), "p")) {
            ErrorReporter.reportPpBeaconTagDepart(context, tagId, ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
        } else {
            ErrorReporter.reportIBeaconTagDepart(context, tagId, ppVisit.getBeaconTagSessionID(), String.valueOf(start), String.valueOf(update), String.valueOf(ppVisit.getDwellTime()));
        }
    }

    /**
     * ビーコンタグリストから指定 tagId の BeaconTag を検索する。
     *
     * @param beaconTagList 検索対象のタグリスト
     * @param tagId         検索する tagId
     * @return 一致する BeaconTag、見つからない場合は null
     */
    private static BeaconTag findBeaconTag(List<BeaconTag> beaconTagList, String tagId) {
        // Linear scan that returns the first row whose tagId matches.
        for (BeaconTag bt : beaconTagList) {
            if (tagId.equals(bt.tagId)) {
                return bt;
            }
        }
        return null;
    }

    /**
     * セッション内ビーコンからPPBeaconVisitリストを構築する。
     * セッションファイルを走査し、該当ビーコンのセッション情報からビジットを生成する。
     *
     * @param context         アプリケーションコンテキスト
     * @param beaconTagList   ビーコンタグリスト
     * @param sessionLines    全セッション行リスト
     * @param excludeBeaconKey 除外するビーコンキー
     * @return 構築されたビジットリスト
     */
    private static List<PPiBeaconVisit> buildVisits(Context context, List<BeaconTag> beaconTagList, List<String> sessionLines, String excludeBeaconKey) {
        List<PPiBeaconVisit> visits = new ArrayList<PPiBeaconVisit>();
        for (BeaconTag bt : beaconTagList) {
            if (bt == null) continue;
            // The excluded key is the beacon being reported now, which the caller already lists
            // first.
            if (bt.beaconDataId.equals(excludeBeaconKey)) {
                continue;
            }
            for (String sessionLine : sessionLines) {
                if (TextUtils.isEmpty(sessionLine)) continue;
                BeaconSessionInfo bvi = parseBeaconSession(sessionLine);
                // A beacon session line is used when its key equals the tag row's beacon data ID.
                if (bt.beaconDataId.equals(bvi.getKey())) {
                    // splitKey must yield three parts for the database lookup; otherwise the line
                    // is skipped.
                    String[] keys = splitKey(bt.beaconDataId);
                    if (keys == null) {
                        continue;
                    }
                    BeaconData bd = BeaconDbAccess.getBeaconData(context, keys[0], keys[1], keys[2], bt.beaconDataId);
                    if (bd != null) {
                        PPiBeaconVisit visit = BeaconSessionRecorder.createSightingVisitFromInfo(bd, bvi, 0);
                        visits.add(visit);
                    }
                }
            }
        }
        return visits;
    }

    /**
     * セッション内ビーコンからPPBeaconVisitリストを構築する。
     * セッションファイルを走査し、該当ビーコンのセッション情報からビジットを生成する。
     *
     * @param context           アプリケーションコンテキスト
     * @param session           対象セッション
     * @param excludeBeaconKey  除外するビーコンキー
     * @return 構築されたビジットリスト
     */
    private static List<PPiBeaconVisit> buildBeaconVisits(Context context, BeaconSession session, String excludeBeaconKey) {
        String[] beaconIdSplit = session.getBeaconIds().split(",");
        List<PPiBeaconVisit> beaconVisits = new ArrayList<PPiBeaconVisit>();

        if (beaconIdSplit == null || 0 == beaconIdSplit.length) return beaconVisits;
        List<String> sessionLines = loadSessionLines(context);
        if (sessionLines == null || 0 == sessionLines.size()) return beaconVisits;

        for (String kid : beaconIdSplit) {
            if (TextUtils.isEmpty(kid)) continue;
            // A null excludeBeaconKey excludes nothing, because equals(null) is false.
            if (kid.equals(excludeBeaconKey)) continue;

            String[] keys = splitKey(kid);
            if (keys == null) {
                continue;
            }

            BeaconData bd = BeaconDbAccess.getBeaconData(context, keys[0], keys[1], keys[2], kid);
            if (bd == null) continue;

            // The per-beacon session line is looked up by key in the beacon session lines loaded
            // above.
            String sessionLine = findSessionContaining(sessionLines, kid);
            BeaconSessionInfo bvi = parseBeaconSession(sessionLine);
            List<PPiBeaconTag> beaconTagList = BeaconVisitBase.toBeaconTags(bd.tags);

            int major = 0;
            int minor = 0;
            try {
                // If keys[1] is not numeric, both values stay 0. If only keys[2] fails, major
                // keeps its parsed value and minor stays 0.
                major = Integer.valueOf(keys[1]);
                minor = Integer.valueOf(keys[2]);
            } catch (NumberFormatException e) {
                // 何もしない
            }
            // Each session beacon is rebuilt as a PPAppleiBeacon carrying the tags stored for it
            // in the database.
            PPAppleiBeacon ppab = new PPAppleiBeacon(keys[0], major, minor, bd.beaconName, beaconTagList);
            PPiBeaconVisit pbv = DepartSessionRecorder.createDepartVisitWithRssi(ppab, 0, bvi);
            beaconVisits.add(pbv);
        }
        return beaconVisits;
    }

    /**
     * ビーコンに紐付くすべてのタグへの到来を送信する。
     *
     * @param context アプリケーションコンテキスト
     * @param beaconKey ビーコン識別キー
     * @param visit 到来ビジットオブジェクト
     */
    private static void sendAllTags(Context context, String beaconKey, PPiBeaconVisit visit) {
        List<PPiBeaconTag> tags = visit.getPPiBeacon().getTags();
        // A beacon without a tag list produces no arrivals.
        if (tags == null) return;
        for (PPiBeaconTag tag : tags) {
            sendTagEnter(context, beaconKey, tag, visit);
        }
    }
}
