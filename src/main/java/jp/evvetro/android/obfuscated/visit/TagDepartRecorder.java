/*
 * Builds the depart visit of a beacon tag and deletes that tag session's record from
 * pp_t_session.txt. The visit spans the stored session start to the current time and keeps the
 * stored session ID. It lists the departing beacon alongside all beacons of the session.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconSession;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

public final class TagDepartRecorder extends BeaconVisitBase {

	/**
	 * 離脱ビーコンからタグ来店情報を作成する
	 * 
	 * @param tag ビーコンタグ
	 * @param departBeacon 離脱ビーコン
	 * @param beacons ビーコンリスト
	 * @param tagSession ビーコンタグセッション
	 * @return タグ来店情報
	 */
	public static PPiBeaconTagVisit createTagDepartVisit(
			PPiBeaconTag tag,               // セッション走査中のタグ
			PPiBeaconVisit departBeacon,    // セッション走査中の離脱ビーコン
			List<PPiBeaconVisit> beacons,   // 来店ビーコンリスト
			BeaconSession tagSession) {     // ビーコンタグセッション情報

		long duration = 0;
		// The end time is taken before the start is parsed, so the stay covers up to this moment.
		Date visitTime = new Date();
		Date startTime = null;
		try {
			startTime = DateUtils.parseDate(
					tagSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		// 停滞時間
		duration = DateUtils.diffSeconds(visitTime, startTime);
		// The stored session ID is reused so the depart event pairs with the tag's earlier
		// arrival.
		return newTagVisit(departBeacon, beacons, tag, startTime, visitTime, duration, tagSession.getSessionId());
	}

	public static void clearTagSession(Context context, String sessionId) {
		// Lines are chosen by containing the session ID rather than by position.
		FileUtils.removeLinesContaining(context, "pp_t_session.txt",
				FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"), sessionId);
	}
}
