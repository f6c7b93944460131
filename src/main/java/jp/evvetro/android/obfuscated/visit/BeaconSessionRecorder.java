/*
 * Builds visit objects from stored session records and rewrites a tag session's record in
 * pp_t_session.txt. createSightingVisitFromInfo turns a stored beacon model and its session into a
 * sighting visit. That visit runs from the stored start to the stored last update, with RSSI 0.
 * createTagDepartVisitFromInfo measures a tag session from its stored start to the current time.
 * saveTagSessionWithBeacons joins the tag's beacon IDs into one comma-separated string and
 * replaces the record for the session ID.
 */
package jp.evvetro.android.obfuscated.visit;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.session.BeaconSession;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

public final class BeaconSessionRecorder extends BeaconVisitBase {

	/**
	 * ビーコンのセッション情報から来店情報を作成する
	 * 
	 * @param beacon        ビーコン
	 * @param beaconSession ビーコンセッション
	 * @return 来店情報
	 */
	public static PPiBeaconVisit createSightingVisitFromInfo(BeaconData beacon, BeaconSessionInfo beaconSession, int status) {
		// ビーコンモデルからビーコンを構築する
		List<PPiBeaconTag> beaconTags = toBeaconTags(beacon.tags);
		// Rebuilds the public beacon from the stored fields and carries over its tags, converted
		// by toBeaconTags, which drops null entries.
		PPiBeacon ppibeacon = new PPAppleiBeacon(beacon.beaconUuid,
				beacon.major,
				beacon.minor,
				beacon.beaconName, beaconTags);
		// セッション情報からセッションIDを構築
		String sessionId = beaconSession.getSessionId();
		// Modelから、日付型を構築
		Date stopDate = null;
		// A parse failure is logged and leaves stopDate null; the visit is still built with
		// whatever dates did parse.
		try {
			stopDate = DateUtils.parseDate(
					beaconSession.getLastUpdateTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		Date startDate = null;
		try {
			startDate = DateUtils.parseDate(
					beaconSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.error();
		}
		// The later time goes first, the same argument order every stay-time calculation in these
		// recorders uses.
		long duration = DateUtils.diffSeconds(stopDate, startDate);
		// PPiBeaconVisitを作成する
		return newBeaconVisit(
				ppibeacon,
				startDate,
				stopDate,
				sessionId,  // セッションID
				duration,   // 滞在時間
				0,          // RSSI
				PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
	}

	/**
	 * ビーコンタグから離脱時のタグ来店情報を作成する
	 * 
	 * @param tag ビーコンタグ
	 * @param departBeacon 離脱ビーコン
	 * @param beacons ビーコンリスト
	 * @param tagSession ビーコンタグセッション
	 * @return 離脱時のタグ来店情報
	 */
	public static PPiBeaconTagVisit createTagDepartVisitFromInfo(
			PPiBeaconTag tag,               // セッション走査中のタグ
			PPiBeaconVisit departBeacon,    // セッション走査中の離脱ビーコン
			List<PPiBeaconVisit> beacons,   // 来店ビーコンリスト
			BeaconSession tagSession) {     // ビーコンタグセッション情報

		long duration = 0;
		// Unlike the sighting path, the end of a departing tag visit is the current time, not the
		// stored last update.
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
		// The departing beacon becomes the visit's own beacon and the list holds the session's
		// beacons. The stored session ID is kept, so the depart event belongs to the same session
		// as the arrival.
		return newTagVisit(
				departBeacon,
				beacons,
				tag,
				startTime,
				visitTime,
				duration,
				tagSession.getSessionId());
	}

	/**
	 * startTime is stored exactly as given, already formatted, while lastUpdateTime is formatted
	 * here with the shared millisecond pattern.
	 */
	public static void saveTagSessionWithBeacons(Context context, String tagId, List<String> beaconIds, String sessionId
			, String startTime, Date lastUpdateTime) {
		String formatUpdate = DateUtils.formatDate(lastUpdateTime, "yyyy/MM/dd HH:mm:ss.SSS");
		String beaconStr = null;
		// A null or empty list leaves beaconStr null, so session_beacon_ids is written as null.
		if (beaconIds != null && 0 != beaconIds.size()) {
			StringBuilder sb = new StringBuilder("");
			for (String beaconId : beaconIds) {
				if (TextUtils.isEmpty(beaconId)) continue;
				// Empty IDs are skipped and a comma goes only between kept IDs. For example, [a,
				// "", b] gives a,b, and [""] gives an empty string.
				if (TextUtils.isEmpty(sb.toString())) sb.append(beaconId);
				else sb.append(",").append(beaconId);
			}
			beaconStr = sb.toString();
		}
		String value = buildTagSessionJson(tagId, beaconStr, sessionId, startTime, formatUpdate);
		// replaceLines receives the session ID as the key and the new JSON as the replacement, so
		// the tag session's record is rewritten rather than duplicated.
		FileUtils.replaceLines(context, "pp_t_session.txt", FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"), sessionId, value);
	}
}
