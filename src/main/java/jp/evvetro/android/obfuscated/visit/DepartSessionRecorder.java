/*
 * Builds depart visits for a beacon whose session is ending and removes ended sessions from
 * pp_session.txt. Both builders take the current time as the end, parse the stored start time and
 * report the stay in seconds. createDepartVisit reports RSSI 0, while createDepartVisitWithRssi
 * passes the caller's value through. saveDepartSessions deletes lines by position rather than by
 * session ID.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

public final class DepartSessionRecorder extends BeaconVisitBase {

	/**
	 * 離脱時のビーコン来店情報を作成する
	 * 
	 * @param beacon ビーコン
	 * @param session ビーコンセッション
	 * @return 離脱時の来店情報
	 */
	public static PPiBeaconVisit createDepartVisit(PPiBeacon beacon, BeaconSessionInfo session) {
		new StringBuilder("createDepartSessionInfo#離脱判定ビーコンセッション情報: ").append(session).toString();
		Logger.debug();

		ArrayList<PPiBeaconTagVisit> tagVisits = new ArrayList<PPiBeaconTagVisit>();
		// The end is the moment of the call, not the session's stored last update.
		Date endDate = new Date();
		Date startDate = null;
		// If the stored start cannot be parsed, the error is logged and startDate stays null. The
		// null then goes to diffSeconds and into the visit.
		try {
			startDate = DateUtils.parseDate(
					session.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		long duration = DateUtils.diffSeconds(endDate, startDate);

		// PPiBeaconVisitを作成する
		return newBeaconVisit(
				beacon,
				startDate,
				endDate,
				session.getSessionId(),  // セッションID
				duration,     // 滞在時間
				0,            // RSSIは0として扱う。
				PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
	}

	/**
	 * Same as createDepartVisit but keeps the caller's RSSI instead of 0.
	 */
	public static PPiBeaconVisit createDepartVisitWithRssi(
			PPiBeacon beacon, int rssi, BeaconSessionInfo sessionInfo) {
		// The current time is taken before parsing, as in createDepartVisit, so both variants
		// measure the stay the same way.
		Date endDate = new Date();
		Date startDate = null;
		try {
			startDate = DateUtils.parseDate(
					sessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		long stayTime = DateUtils.diffSeconds(endDate, startDate);
		return newBeaconVisit(
				beacon,
				startDate,
				endDate,
				sessionInfo.getSessionId(),
				stayTime,
				rssi,
				PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
	}

	/**
	 * Lines are removed by position, so the positions must describe pp_session.txt as it is when
	 * this runs. A line added or removed in between shifts them.
	 */
	public static void saveDepartSessions(Context context, List<Integer> lineNumbers) {
		FileUtils.removeLinesAt(context, "pp_session.txt",
				FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"),
				lineNumbers);

	}
}
