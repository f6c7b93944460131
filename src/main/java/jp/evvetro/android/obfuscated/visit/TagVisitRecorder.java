/*
 * Starts a beacon tag session by creating the tag's first visit from the beacon visit that
 * triggered it and appending the new session record to pp_t_session.txt. The session ID is a fresh
 * random UUID. The first visit starts and ends at the same moment with a stay of 0.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;

public final class TagVisitRecorder extends BeaconVisitBase {
	/**
	 * ビーコンタグから来店情報を作成する
	 * 
	 * @param beaconVisit  ビーコン来店情報
	 * @param tag         ビーコンタグ
	 * @return 来店情報
	 */
	public static PPiBeaconTagVisit createTagVisit(
			PPiBeaconVisit beaconVisit,  // 起点ビーコン
			PPiBeaconTag tag) {
		// セッションIDの生成
		String sessionId = UUID.randomUUID().toString();
		ArrayList<PPiBeaconVisit> beaconVisits = new ArrayList<PPiBeaconVisit>();
		// The triggering beacon visit is both the visit's own beacon and the only member of its
		// beacon list.
		beaconVisits.add(beaconVisit);
		Date visitTime = new Date();
		long duration = 0;
		return newTagVisit(beaconVisit, beaconVisits, tag, visitTime, visitTime, duration, sessionId);
	}

	public static void saveTagSession(Context context, String tagId, String beaconIds, String sessionId, Date startTime) {
		String formatDate = DateUtils.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
		// A new session writes the same formatted time as start and last update. beaconIds is
		// stored as the caller already joined it.
		String value = buildTagSessionJson(tagId, beaconIds, sessionId, formatDate, formatDate);
		// The record is appended because a new session has no line yet. saveTagSessionWithBeacons
		// later rewrites it by session ID, and TagDepartRecorder removes it.
		FileUtils.appendLine(context, "pp_t_session.txt", FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"), value, true);
	}
}
