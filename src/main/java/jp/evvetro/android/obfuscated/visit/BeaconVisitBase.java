package jp.evvetro.android.obfuscated.visit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.util.ParseUtils;

public class BeaconVisitBase {

	/**
	 * ビーコンタグ来店情報を作成する共通メソッド
	 * 
	 * @param beaconVisit   ビーコン来店情報
	 * @param beaconVisits  ビーコン来店情報リスト
	 * @param tag          ビーコンタグ
	 * @param startDate    来店開始日時
	 * @param endDate      来店終了日時
	 * @param duration     来店時間
	 * @param sessionId    セッションID
	 * @return 作成されたPPiBeaconTagVisit
	 */
	protected static PPiBeaconTagVisit newTagVisit(
			PPiBeaconVisit beaconVisit,
			List<PPiBeaconVisit> beaconVisits,
			PPiBeaconTag tag,
			Date startDate,
			Date endDate,
			long duration,
			String sessionId) {
		// Thin factory shared by the recorders so each builds tag visits the same way.
		return new PPiBeaconTagVisit(
				beaconVisit, beaconVisits, tag, startDate, endDate, duration, sessionId);
	}
	
	/**
	 * BeaconTagリストをPPiBeaconTagリストに変換する共通メソッド
	 * 
	 * @param source ビーコンタグリスト
	 * @return 変換されたビーコンタグリスト
	 */
	public static List<PPiBeaconTag> toBeaconTags(List<BeaconTag> source) {
		List<PPiBeaconTag> tags = new ArrayList<PPiBeaconTag>();
		// Null or empty input yields a new empty list, never null.
		if (source == null || 0 == source.size()) {
			return tags;
		}
		
		for (BeaconTag tag : source) {
			// Null entries are skipped, so the result can be shorter than the input.
			if (tag == null) {
				continue;
			}
			// Only tagId, tagName and kind are copied into the public tag type.
			tags.add(new PPiBeaconTag(tag.tagId, tag.tagName, tag.kind));
		}
		
		return tags;
	}
	
	/**
	 * ビーコン来店情報を作成する共通メソッド
	 * 
	 * @param beacon        ビーコン
	 * @param startDate     来店開始日時
	 * @param endDate       来店終了日時
	 * @param sessionId     セッションID
	 * @param duration      来店時間
	 * @param rssi          RSSI(波の強さ)
	 * @param visitStatus   来店ステータス
	 * @return 作成されたPPiBeaconVisit
	 */
	protected static PPiBeaconVisit newBeaconVisit(
			PPiBeacon beacon,
			Date startDate,
			Date endDate,
			String sessionId,
			long duration,
			int rssi,
			PPiBeaconVisit.PPiBeaconVisitStatus visitStatus) {
		// Argument order differs from this method's parameters: rssi goes second to the
		// constructor.
		return new PPiBeaconVisit(beacon, rssi, startDate,
				endDate, duration, sessionId, visitStatus);
	}

	/**
	 * ビーコンセッションのJSONを構築
	 * 
	 * @param beaconId      ビーコンID
	 * @param sessionId     セッションID
	 * @param startTime     開始時刻
	 * @param lastUpdateTime 最終更新時刻
	 * @return ビーコンセッションのJSON
	 */
	protected static String buildBeaconSessionJson(String beaconId, String sessionId, String startTime, String lastUpdateTime) {
		// All values are strings; a HashMap gives no key order in the JSON, so readers must look
		// fields up by name.
		Map<String, String> data = new HashMap<String, String>();
		data.put("beacon_id", beaconId);
		data.put("beacon_session_id", sessionId);
		data.put("beacon_start_time", startTime);
		data.put("beacon_last_update_time", lastUpdateTime);
		return ParseUtils.toJsonString(data);
	}

	/**
	 * タグセッションのJSONを構築
	 * 
	 * @param tagId         タグID
	 * @param beaconIds     ビーコンID文字列
	 * @param sessionId     セッションID
	 * @param startTime     開始時刻
	 * @param lastUpdateTime 最終更新時刻
	 * @return タグセッションのJSON
	 */
	protected static String buildTagSessionJson(String tagId, String beaconIds, String sessionId, String startTime, String lastUpdateTime) {
		// beaconIds is one comma-joined string, not a list.
		Map<String, String> data = new HashMap<String, String>();
		data.put("beacon_tag_id", tagId);
		data.put("session_beacon_ids", beaconIds);
		data.put("beacon_tag_session_id", sessionId);
		data.put("beacon_tag_start_time", startTime);
		data.put("beacon_tag_last_update_time", lastUpdateTime);
		return ParseUtils.toJsonString(data);
	}
}
