/*
 * Tracks beacon stays in pp_session.txt under the app data path's /files/ppsdk2/session/, one line
 * per open session, and turns each sighting into an arrive, sighting or depart visit. recordVisit
 * picks the event from whether the beacon has a line, the arrive and depart RSSI settings, and the
 * time since the line's last update. Each visit is broadcast through BeaconBroadcaster and logged
 * through ErrorReporter, and PPPPBeacon logs add the battery string. collectExpiredVisits and
 * updateVisits pass the indices of closed lines to DepartSessionRecorder.saveDepartSessions.
 * takeStoredVisits builds a depart for every line and deletes the file.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.dispatch.BeaconBroadcaster;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.visit.BeaconArriveRecorder;
import jp.evvetro.android.obfuscated.visit.BeaconVisitBase;
import jp.evvetro.android.obfuscated.visit.DepartSessionRecorder;
import jp.evvetro.android.obfuscated.visit.SightingSessionRecorder;

/**
 * Relies on loadSessionLines, parseBeaconSession and splitKey from SessionStore. A key for which
 * splitKey returns null is handled as a PP beacon; otherwise its three parts address BeaconData.
 */
public final class BeaconVisitTasks extends SessionStore {
    /**
     * 検知したビーコンのセッションを判定し、Visitを生成する
     * Checks the session of a detected beacon and builds the visit.
     *
     * @param context    コンテキスト
     * @param beaconId ビーコンID
     * @param rssi       RSSI(波の強さ）
     * @param ppiBeacon  ビーコン基底クラスインスタンス(アップルiBeacon、PP独自のビーコン)
     *                   Base type – supports Apple iBeacons and PP’s proprietary ones.
     * @return Visit(生成しない場合はnull)
     */
    public static PPiBeaconVisit recordVisit(Context context, String beaconId, int rssi,
            PPiBeacon ppiBeacon) {
        // Stays null when the arrive setting is not met or the stored line cannot be parsed.
        PPiBeaconVisit result = null;
        // A missing or empty line for this beacon means no session is open yet, so only an arrive
        // can come of this sighting. The match text is the quoted beacon_id field, so "..._1_1"
        // does not also match "..._1_10".
        String sessionLine = FileUtils.findLine(context,
                "pp_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"),
                "beacon_id\":\"" + Pattern.quote(beaconId) + "\"");
        if (TextUtils.isEmpty(sessionLine)) {
            // Example: with an arrive setting of -70, an RSSI of -65 arrives and -80 does not. In
            // the second case no line is written, so the next sighting is tested afresh. A setting
            // of 1 skips the RSSI test.
            int arriveRssi = SettingsStore.getArriveRssi(context);
            boolean arrive = false;
            // ARRIVE が1の場合は必ず入るを送信する
            // ARRIVE が1以外の場合は現在のRSSIがARRIVE以上か判断する
            if (1 == arriveRssi) {
                arrive = true;
            } else if (rssi >= arriveRssi) {
                arrive = true;
            }
            // The line that saveArriveSession writes below is what makes the next sighting of this
            // id take the session branch instead of arriving again.
            if (arrive) {
                // 入ったイベントがFILEに存在しない為PPiBeaconStatus.ARRIVEのインスタンスを作成する
                result = BeaconArriveRecorder.createArriveVisit(ppiBeacon, rssi);

                // ブロードキャスト
                BeaconBroadcaster.notifyBeaconArrive(context, result);

                // 入る(Arrive)イベント時にセッションリストに登録する
                BeaconArriveRecorder.saveArriveSession(context, beaconId, result.getBeaconSessionID(),
                        result.getStartTime());

                // The start and last-update times are converted to milliseconds for the log
                // fields.
                long nMillisStartTime = DateUtils.toMillis(result.getStartTime());
                long nMillisLastUpdateTime = DateUtils.toMillis(result.getLastUpdateTime());

                // PPPPBeacon logs add the battery string; any other beacon uses the shorter log.
                if (ppiBeacon instanceof PPPPBeacon) {
                    // 通信ログ送信(Visit) Full
                    ErrorReporter.reportPpBeaconArrive(context,
                            beaconId,
                            result.getBeaconSessionID(),
                            String.valueOf(rssi),
                            String.valueOf(nMillisStartTime),
                            String.valueOf(nMillisLastUpdateTime),
                            String.valueOf(result.getDwellTime()),
                            ((PPPPBeacon) ppiBeacon).getBatteryStr());
                } else {
                    // 通信ログ送信(Visit) Indexed
                    ErrorReporter.reportIBeaconArrive(context,
                            beaconId,
                            result.getBeaconSessionID(),
                            String.valueOf(rssi),
                            String.valueOf(nMillisStartTime),
                            String.valueOf(nMillisLastUpdateTime),
                            String.valueOf(result.getDwellTime()));
                }
            }
        } else {
            // Sessionから解析
            BeaconSessionInfo beaconSession = parseBeaconSession(sessionLine);
            // An unparsable line yields no visit and is left in the file.
            if (beaconSession == null) {
                return null;
            }

            int departRssi = SettingsStore.getDepartRssi(context);
            // A DEPART setting of 1 turns off the signal check, so only session expiry decides. If
            // the session has expired, departVisit builds a depart and removes the line;
            // otherwise createVisit records a sighting.
            if (1 == departRssi) {
                // セッションの期限切れを判断する
                if (isSessionExpired(context, beaconSession)) {
                    result = departVisit(context, beaconId, beaconSession, rssi, ppiBeacon);
                } else {
                    result = createVisit(context, beaconId, beaconSession, rssi, ppiBeacon);
                }
            } else {
                // Example: with a depart setting of -80, an RSSI of -75 continues the stay. An
                // RSSI of -90 departs only if the session has also expired; otherwise it is still
                // a sighting.
                if (rssi >= departRssi) {
                    // RSSIがDEPART以上の場合は滞在を継続する
                    result = createVisit(context, beaconId, beaconSession, rssi, ppiBeacon);
                } else {
                    // セッションの期限切れを判断する
                    if (isSessionExpired(context, beaconSession)) {
                        result = departVisit(context, beaconId, beaconSession, rssi, ppiBeacon);
                    } else {
                        result = createVisit(context, beaconId, beaconSession, rssi, ppiBeacon);
                    }
                }
            }
        }
        return result;
    }

    /**
     * セッションファイルの全レコードから出る(Depart)のVisitを生成し、セッションファイルを削除する。
     * <p>
     * Builds a depart visit for every record of the session file and deletes the file.
     *
     * @param context コンテキスト
     * @return 滞在通知用情報リスト
     */
    public static List<PPiBeaconVisit> takeStoredVisits(Context context) {
        List<String> sessionList = loadSessionLines(context);
        List<PPiBeaconVisit> visitList = null;
        // Unparsable lines are skipped. The result is null when the file yields no lines, and the
        // file is deleted in every case.
        if (sessionList != null && 0 != sessionList.size()) {
            visitList = new ArrayList<>();

            for (String session : sessionList) {
                BeaconSessionInfo beaconSession = parseBeaconSession(session);
                if (beaconSession == null) {
                    continue;
                }
                // No scan is at hand here, so resolveVisit rebuilds the beacon for each line from
                // the database.
                PPiBeaconVisit visit = resolveVisit(context, beaconSession);
                visitList.add(visit);
            }
        }
        // Arrayが空でもsession fileは削除する
        FileUtils.deleteFile(context,
                "pp_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"));
        return visitList;
    }

    /**
     * 判定時間を過ぎたセッションのVisitイベントを処理する
     * Handles the visits of sessions whose decision time has passed.
     *
     * @param context コンテキスト
     * @return 滞在通知用情報リスト
     */
    public static List<PPiBeaconVisit> collectExpiredVisits(Context context) {
        // Returns null when there are no lines or when no line was closed.
        List<String> sessionList = loadSessionLines(context);

        if (sessionList == null || 0 == sessionList.size()) {
            return null;
        }

        List<Integer> closedLines = new ArrayList<>();
        List<PPiBeaconVisit> visitList = new ArrayList<>();

        // j is the position in sessionList, counted across skipped unparsable lines too, and it is
        // the value saveDepartSessions receives.
        for (int j = 0; j < sessionList.size(); j++) {
            BeaconSessionInfo beaconSession = parseBeaconSession(sessionList.get(j));
            if (beaconSession == null) {
                continue;
            }
            String sLastUpdateTime = beaconSession.getLastUpdateTime();
            long nElapsedTime = 0L;
            try {
                // If the timestamp fails to parse, nElapsedTime stays at 0, so the session counts
                // as still within its decision time.
                nElapsedTime = DateUtils.elapsedSinceMillis(sLastUpdateTime);

            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logError();
            }
            // The decision setting is in seconds, so 300 becomes 300000 ms.
            long nDecisionTime = TimeUnit.SECONDS.toMillis(SettingsStore.getDecisionTime(context));
            // A session within its time whose beacon is still known is closed only when its key
            // splits on "_" into exactly three parts and getBeaconData finds no record; any other
            // key is kept open.
            if (nDecisionTime > nElapsedTime && isVisitActive(context, beaconSession)) {
                // 保留中のセッション(滞在中)はビーコンデータがない場合のみ処理する
                String[] key = beaconSession.getKey()
                        .split("_");
                if (key == null || 3 != key.length) {
                    continue;
                }
                BeaconData beaconData = BeaconDbAccess.getBeaconData(context, key[0],
                        key[1], key[2], beaconSession.getKey());
                if (beaconData == null) {
                    PPiBeaconVisit visit = resolveVisit(context, beaconSession);
                    if (visit != null) {
                        closedLines.add(j);
                        visitList.add(visit);
                    }
                }
            } else {
                // セッション情報からVisitを取得
                PPiBeaconVisit visit = resolveVisit(context, beaconSession);
                // Reached when a session is past its decision time or no longer active. With a 300
                // s setting, a line last updated 360000 ms ago departs here. A null visit leaves
                // the line open.
                if (visit != null) {
                    visitList.add(visit);
                    closedLines.add(j);
                }
            }
        }
        if (closedLines == null || 0 == closedLines.size()) {
            return null;
        }

        // Called once after the loop, with positions taken from the sessionList read at the start.
        DepartSessionRecorder.saveDepartSessions(context, closedLines);
        return visitList;
    }

    /**
     * 指定キーのセッションのうち、判定時間を過ぎたもの又はビーコンが見つからないものについて
     * 出る(Depart)のVisitを生成する。
     * <p>
     * Builds depart visits for the sessions of the given key whose decision time has passed
     * or whose beacon can no longer be found.
     * </p>
     *
     * @param context   コンテキスト
     * @param key       呼び出し元のキー
     * @param rssi      RSSI(波の強さ）
     * @param ppiBeacon ビーコン用インスタンス
     * @return 滞在通知用情報リスト(対象がない場合はnull)
     */
    public static List<PPiBeaconVisit> updateVisits(Context context,
            String key, int rssi, PPiBeacon ppiBeacon) {
        // Only lines whose key equals the given key are considered. The result is null when none
        // of them is due.
        List<String> sessionList = loadSessionLines(context);

        if (sessionList == null || 0 == sessionList.size()) {
            return null;
        }

        List<Integer> closedLines = new ArrayList<>();
        List<PPiBeaconVisit> visitList = new ArrayList<>();

        for (int j = 0; j < sessionList.size(); j++) {
            BeaconSessionInfo beaconSession = parseBeaconSession(sessionList.get(j));
            if (beaconSession == null) {
                continue;
            }
            String sAdvertisementData = beaconSession.getKey();
            // Exact string match, so a line for another beacon is never closed here.
            if (!sAdvertisementData.equals(key)) {
                // Keyが不一致
                continue;
            }
            String sLastUpdateTime = beaconSession.getLastUpdateTime();
            long nElapsedTime = 0L;
            try {
                // A parse failure leaves the elapsed time at 0, as in collectExpiredVisits.
                nElapsedTime = DateUtils.elapsedSinceMillis(sLastUpdateTime);
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logError();
            }

            long nDecisionTime = TimeUnit.SECONDS.toMillis(SettingsStore.getDecisionTime(context));
            // Unlike collectExpiredVisits, an active session within its time is always kept here,
            // with no further database check.
            if (nDecisionTime > nElapsedTime && isVisitActive(context, beaconSession)) {
                // 保留中のセッション(滞在中)はスキップする
                continue;
            }

            // 送信タイミングに達したセッションの行番号をリストに追加する
            closedLines.add(j);

            // The depart is built from the scanned beacon passed in, not rebuilt from the
            // database, and uses the variant without an RSSI argument.
            PPiBeaconVisit visit = DepartSessionRecorder.createDepartVisit(ppiBeacon, beaconSession);

            // ブロードキャスト
            BeaconBroadcaster.notifyBeaconDepart(context, visit);

            long nMillisStartTime = DateUtils.toMillis(visit.getStartTime());
            long nMillisLastUpdateTime = DateUtils.toMillis(visit.getLastUpdateTime());

            // PPPPBeacon logs add the battery string.
            if (ppiBeacon instanceof PPPPBeacon) {
                // 通信ログ送信(VISIT_BATTERY)
                ErrorReporter.reportPpBeaconDepart(context,
                        key,
                        visit.getBeaconSessionID(),
                        String.valueOf(nMillisStartTime),
                        String.valueOf(nMillisLastUpdateTime),
                        String.valueOf(visit.getDwellTime()),
                        ((PPPPBeacon) ppiBeacon).getBatteryStr());
            } else {
                // 通信ログ送信(VISIT)
                ErrorReporter.reportIBeaconDepart(context,
                        key,
                        visit.getBeaconSessionID(),
                        String.valueOf(nMillisStartTime),
                        String.valueOf(nMillisLastUpdateTime),
                        String.valueOf(visit.getDwellTime()));
            }

            if (visit != null) {
                visitList.add(visit);
            }
        }
        // closedLinesに値がない場合はnullを返す
        if (closedLines == null || 0 == closedLines.size()) {
            return null;
        }

        // The indices are passed once, after every line has been checked.
        DepartSessionRecorder.saveDepartSessions(context, closedLines);
        return visitList;
    }

    /**
     * A key that splitKey cannot split is looked up as a PP beacon. Otherwise the three
     * parts are looked up as BeaconData. The visit is active only if the lookup finds a record.
     */
    private static boolean isVisitActive(Context context, BeaconSessionInfo session) {
        String[] split = splitKey(session.getKey());
        if (split == null) {
            String sAdvertisementData = session.getKey();
            PpBeacon ppBeacon = BeaconDatabaseOps.loadBeacon(context, sAdvertisementData);
            if (ppBeacon != null) {
                return true; // 継続
            }
        } else {
            BeaconData beaconData = BeaconDbAccess.getBeaconData(context, split[0], split[1],
                    split[2], session.getKey());
            if (beaconData != null) {
                return true;
            }
        }
        // A lookup miss returns false, which lets callers depart even a session that is still
        // within its decision time.
        return false;
    }

    /**
     * Builds, broadcasts and logs a sighting for an open session. The stored line is refreshed
     * only when the depart setting is 1 or the RSSI reaches that setting.
     */
    private static PPiBeaconVisit createVisit(Context context, String sAdvertisementData, BeaconSessionInfo beaconSession, int rssi, PPiBeacon ppiBeacon) {
        PPiBeaconVisit visit = SightingSessionRecorder.createSightingVisit(ppiBeacon, rssi, beaconSession);

        // ブロードキャスト
        BeaconBroadcaster.notifyBeaconVisit(context, visit);

        // OnVisit イベント発生時にセッションリストに登録する
        int departRssi = SettingsStore.getDepartRssi(context);
        // Example: with a depart setting of -80, an RSSI of -90 still yields a broadcast sighting,
        // but saveSightingSession is skipped. The line keeps its earlier times, so expiry keeps
        // counting from the last strong sighting.
        if (1 == departRssi || departRssi <= rssi) {
            SightingSessionRecorder.saveSightingSession(context, sAdvertisementData, visit.getBeaconSessionID(),
                    visit.getStartTime(), visit.getLastUpdateTime());
        }

        // 通信ログ送信(Visit)
        long nMillisStartTime = DateUtils.toMillis(visit.getStartTime());
        long nMillisLastUpdateTime = DateUtils.toMillis(visit.getLastUpdateTime());

        // PPPPBeacon logs add the battery string; other beacons use the shorter log.
        if (ppiBeacon instanceof PPPPBeacon) {
            // 通信ログ送信(Visit) Full
            ErrorReporter.reportPpBeaconVisit(context,
                    sAdvertisementData,
                    visit.getBeaconSessionID(),
                    String.valueOf(rssi),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(visit.getDwellTime()),
                    ((PPPPBeacon) ppiBeacon).getBatteryStr());
        } else {
            // 通信ログ送信(Visit) Indexed
            ErrorReporter.reportIBeaconVisit(context,
                    sAdvertisementData,
                    visit.getBeaconSessionID(),
                    String.valueOf(rssi),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(visit.getDwellTime()));
        }
        return visit;
    }

    private static PPiBeaconVisit departVisit(Context context, String sAdvertisementData,
            BeaconSessionInfo beaconSession, int rssi, PPiBeacon ppiBeacon) {
        // This builds a depart. The session line is removed below, so the next sighting starts a
        // fresh arrive.
        PPiBeaconVisit entity = DepartSessionRecorder.createDepartVisitWithRssi(ppiBeacon, rssi, beaconSession);

        // ブロードキャスト
        BeaconBroadcaster.notifyBeaconDepart(context, entity);

        // SessionFileから送信された情報の行を削除
        String line = beaconSession.getLine();
        // Every line containing the parsed line's full text is removed, which ends this session in
        // the file.
        FileUtils.removeLinesContaining(context,
                "pp_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"),
                line);

        // The times are read from the depart built above.
        long nMillisStartTime = DateUtils.toMillis(entity.getStartTime());
        long nMillisLastUpdateTime = DateUtils.toMillis(entity.getLastUpdateTime());

        if (ppiBeacon instanceof PPPPBeacon) {
            // 通信ログ送信(VISIT_BATTERY)
            ErrorReporter.reportPpBeaconDepart(context,
                    sAdvertisementData,
                    entity.getBeaconSessionID(),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(entity.getDwellTime()),
                    ((PPPPBeacon) ppiBeacon).getBatteryStr());
        } else {
            // 通信ログ送信(VISIT)
            ErrorReporter.reportIBeaconDepart(context,
                    sAdvertisementData,
                    entity.getBeaconSessionID(),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(entity.getDwellTime()));
        }
        return entity;
    }

    /**
     * セッション情報から出る(Depart)のVisitを生成する
     *
     * @param context       コンテキスト
     * @param beaconSession セッション情報
     * @return 出る(Depart)のVisit
     */
    private static PPiBeaconVisit resolveVisit(Context context, BeaconSessionInfo beaconSession) {
        PPiBeaconVisit departInfo = null;
        String sAdvertisementData = beaconSession.getKey();
        // When splitKey returns null, the key itself becomes the PP product number, with count 0
        // and with the database name and tags when a row exists.
        String[] beaconKey = splitKey(sAdvertisementData);
        if (beaconKey == null) {
            PpBeacon ppBeacon = BeaconDatabaseOps.loadBeacon(context, sAdvertisementData);
            PPPPBeacon ppiBeacon;

            if (ppBeacon != null) {
                ppiBeacon = new PPPPBeacon(sAdvertisementData, ppBeacon.name, ppBeacon.tags, 0);
            } else {
                ppiBeacon = new PPPPBeacon(sAdvertisementData, null, null, 0);
            }
            departInfo = DepartSessionRecorder.createDepartVisit(ppiBeacon, beaconSession);
        } else {
            BeaconData beaconData = BeaconDbAccess.getBeaconData(context, beaconKey[0],
                    beaconKey[1], beaconKey[2], sAdvertisementData);
            int major = 0;
            int minor = 0;
            try {
                // Example: key "abc_1_10" gives major 1 and minor 10. Key "abc_x_2" throws on the
                // major, which leaves both at 0.
                major = Integer.valueOf(beaconKey[1]);
                minor = Integer.valueOf(beaconKey[2]);
            } catch (NumberFormatException e) {
            }
            // When the database has no record, the Apple beacon is built without a name or tags.
            // When a record exists, its name and tags are used, and the RSSI variant is given an
            // RSSI of 0.
            if (beaconData == null) {
                PPAppleiBeacon appleiBeacon = new PPAppleiBeacon(beaconKey[0], major, minor, null,
                        null);
                departInfo = DepartSessionRecorder.createDepartVisit(appleiBeacon, beaconSession);
            } else {
                List<PPiBeaconTag> departTags = BeaconVisitBase.toBeaconTags(beaconData.tags);
                PPAppleiBeacon appleiBeacon = new PPAppleiBeacon(beaconKey[0], major, minor,
                        beaconData.beaconName, departTags);
                departInfo = DepartSessionRecorder.createDepartVisitWithRssi(appleiBeacon, 0, beaconSession);
            }
        }

        // ブロードキャスト
        BeaconBroadcaster.notifyBeaconDepart(context, departInfo);

        long nMillisStartTime = DateUtils.toMillis(departInfo.getStartTime());
        long nMillisLastUpdateTime = DateUtils.toMillis(departInfo.getLastUpdateTime());

        // The log variant follows the beacon held by the built visit.
        if (departInfo.getPPiBeacon() instanceof PPPPBeacon) {
            // 通信ログ送信(VISIT_BATTERY)
            ErrorReporter.reportPpBeaconDepart(context,
                    sAdvertisementData,
                    departInfo.getBeaconSessionID(),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(departInfo.getDwellTime()),
                    ((PPPPBeacon) departInfo.getPPiBeacon()).getBatteryStr());
        } else {
            // 通信ログ送信(VISIT)
            ErrorReporter.reportIBeaconDepart(context,
                    sAdvertisementData,
                    departInfo.getBeaconSessionID(),
                    String.valueOf(nMillisStartTime),
                    String.valueOf(nMillisLastUpdateTime),
                    String.valueOf(departInfo.getDwellTime()));
        }
        return departInfo;
    }

    /**
     * セッションの経過時間(インターバル時間を除く)が判定時間以上か判断する
     *
     * @param context       コンテキスト
     * @param beaconSession セッション情報
     */
    private static boolean isSessionExpired(Context context, BeaconSessionInfo beaconSession) {
        // Compares the seconds since the last update, minus the interval setting, with the
        // decision setting. Example: if diffSeconds gives 400, with an interval of 60 and a
        // decision of 300, then 340 ≥ 300 and the session has expired; 330 gives 270, which has
        // not.
        String sTimestamp = beaconSession.getLastUpdateTime();
        long nElapsedTime = 0L;
        try {
            long diffSecond;
            // An empty timestamp counts as 0 seconds, so the result is negative, and not expired,
            // whenever the interval is positive.
            if (TextUtils.isEmpty(sTimestamp)) {
                diffSecond = 0L;
            } else {
                Date date = DateUtils.parseDate(sTimestamp, "yyyy/MM/dd HH:mm:ss.SSS");
                Date currentDate = new Date();
                diffSecond = DateUtils.diffSeconds(currentDate, date);
            }

            // インターバル時間だけ差し引く
            nElapsedTime = diffSecond - SettingsStore.getIntervalTime(context);
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logError();
        }

        // An exception leaves nElapsedTime at 0, which counts as expired only when the decision
        // setting is 0 or less.
        if (0 > nElapsedTime) {
            return false;
        }
        if (nElapsedTime < SettingsStore.getDecisionTime(context)) {
            return false;
        }
        return true;
    }
}
