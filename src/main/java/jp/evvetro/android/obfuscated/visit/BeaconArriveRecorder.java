/*
 * Creates the arrival visit for a newly detected beacon and records the new beacon session as a
 * JSON line appended to pp_session.txt in the app's session directory. An arrival starts a fresh
 * session: a random UUID becomes the session ID, start and end are the same moment, and the stay
 * time is 0.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;

public final class BeaconArriveRecorder extends BeaconVisitBase {

	/**
	 * 到着時のビーコン来店情報を作成する
	 * 
	 * @param beacon 到着したビーコン
	 * @param rssi RSSI(波の強さ)
	 * @return 到着時の来店情報
	 */
	public static PPiBeaconVisit createArriveVisit(PPiBeacon beacon, int rssi) {
		// 到着時間を設定する
		Date startDate = new Date();
		// The same Date object serves as start and end, so the visit spans no time, matching the
		// stay time of 0.
		Date endDate = startDate;
		// セッションIDは UUID で生成する
		String sessionId = UUID.randomUUID().toString();
		// 到着時は停滞時間が0となる
		long standTime = 0;
		// PPiBeaconVisitを作成する
		return newBeaconVisit(
				beacon,
				startDate,
				endDate,
				sessionId,
				standTime,
				rssi,
				PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE);
	}

	/**
	 * 到着したビーコンセッションIDを保存する
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param beaconId ビーコンID
	 * @param sessionId セッションID
	 * @param arriveTime 到着時間
	 */
	public static void saveArriveSession(Context context, String beaconId, String sessionId, Date arriveTime) {
		// A missing beacon ID or session ID writes nothing.
		if (beaconId == null) {
			return;
		}
		if (sessionId == null) {
			return;
		}
		// The other recorders parse this same pattern back when they read stored start and update
		// times, so both sides must change together.
		String formatTime = DateUtils.formatDate(arriveTime, "yyyy/MM/dd HH:mm:ss.SSS");
		// The arrival time is written as both start and last update, because the session has not
		// been seen again yet.
		String value = buildBeaconSessionJson(beaconId, sessionId, formatTime, formatTime);
		// The line is appended because a new session has no line yet. Later sightings replace the
		// line that carries this session ID.
		FileUtils.appendLine(context, "pp_session.txt", FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"), value, true);
	}
}
