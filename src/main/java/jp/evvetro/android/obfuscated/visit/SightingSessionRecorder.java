/*
 * Builds a sighting visit for a beacon whose session is still open and writes the session's latest
 * state back to pp_session.txt. The visit runs from the stored session start to the current time
 * and carries the caller's RSSI. The save replaces the session's line, looked up by session ID,
 * with JSON holding the start and last update times.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

public final class SightingSessionRecorder extends BeaconVisitBase {

	/**
	 * ビーコンのセッション情報から来店情報を作成する
	 * 
	 * @param beacon        ビーコン
	 * @param rssi          RSSI(波の強さ)
	 * @param sessionInfo   ビーコンセッション
	 * @return 来店情報
	 */
	public static PPiBeaconVisit createSightingVisit(PPiBeacon beacon, int rssi, BeaconSessionInfo sessionInfo) {
		// The end is the current time, so repeated sightings in one session report a growing stay.
		Date endDate = new Date();
		Date startDate = null;
		// On a parse failure the error is logged and startDate stays null.
		try {
			startDate = DateUtils.parseDate(
					sessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		long stayTime = DateUtils.diffSeconds(endDate, startDate);
		// PPiBeaconVisitを作成する
		return newBeaconVisit(
				beacon,
				startDate,
				endDate,
				sessionInfo.getSessionId(),  // セッションID
				stayTime,         // 滞在時間
				rssi,             // RSSI
				PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
	}

	/**
	 * 来訪中のビーコンセッションを保存する
	 * 
	 * @param context       アプリケーションコンテキスト
	 * @param beaconId     ビーコンID
	 * @param sessionId    セッションID
	 * @param startTime    セッション開始時刻
	 * @param lastUpdateTime 最終更新時刻
	 */
	public static void saveSightingSession(Context context, String beaconId, String sessionId
			, Date startTime, Date lastUpdateTime) {
		String formatTime = DateUtils.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
		String formatUpdate = DateUtils.formatDate(lastUpdateTime, "yyyy/MM/dd HH:mm:ss.SSS");
		// The JSON keys are the same as in the arrival record, so a line written at arrival and
		// one rewritten here have the same shape and differ only in their times.
		String value = buildBeaconSessionJson(beaconId, sessionId, formatTime, formatUpdate);
		// The line is replaced, not appended, so one session keeps one line; the session ID is the
		// lookup key.
		FileUtils.replaceLines(context, "pp_session.txt", FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"), sessionId, value);
	}
}
