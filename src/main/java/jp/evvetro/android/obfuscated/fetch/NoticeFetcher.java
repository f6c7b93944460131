/*
 * Downloads a tag's notice list through a request with signed headers and turns it into a
 * NotificationBatch. setTagInf must be called first, because fetchNotices builds the object path
 * from the tag directory and tag ID it stores. On a status_code of 2000, the app-wide frequency
 * config is saved and placed as the first payload. Payloads parsed from up to four notice arrays
 * follow it. parseNotices drops entries outside their publish window, entries without a notice_id
 * and entries with unknown condition keys, and the static helpers turn frequency, segment and POI
 * JSON into model objects.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.NotificationBatch;
import jp.evvetro.android.notification.NotificationPayload;
import jp.evvetro.android.notification.NotificationPayload.DisplayType;
import jp.evvetro.android.obfuscated.condition.ConditionMap;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfigStore;
import jp.evvetro.android.obfuscated.holder.StringHolder;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知情報取得リクエストクラス
 *
 */
public final class NoticeFetcher extends BaseRequest {

	/**
	 * 対象タグのディレクトリ
	 */
	private String targetTagDir = null;

	/**
	 * コンテキストをセットしたコンストラクタ
	 */
	public NoticeFetcher(final Context context) {
		super(context);
	}

	/**
	 * 対象タグ情報をセット
	 * @param tagInf タグ情報
	 */
	public final void setTagInf(final PPTagInf tagInf) {
		// Both values feed the object path in fetchNotices; a null tagInf throws here.
		this.targetTagDir = tagInf.getTargetTagDir();
		super.setTagId(tagInf.getTagId());
	}

	/**
	 * 通知バッチオブジェクトを作成します。
	 */
	public final NotificationBatch fetchNotices() {

		// Returned inside the batch; on 2000 its first element is the frequency-config payload.
		ArrayList<NotificationPayload> notices = new ArrayList<NotificationPayload>();
		TokenRequest tr = null;
		// When auth is disabled by metadata, no signed headers are added here and the request uses
		// the headers already held.
		if (AppMetaData.isS3AuthDisuseFlag(this.appContext)) {
			// nop だけど何もしない 認証を行わずに実行
		} else if (!this.isCredentialValid()) {
			// 認証情報を取得
			tr = new TokenRequest(this.appContext);
			if (!tr.requestCredentials()) {
				return null;
			}

			// The object path is the tag dir, then the tag id, then
			// notice_list.json.gz, the same path used to build the URL below; the two must stay in
			// step or the signature will not match.
			addSignedHeaders("notice", this.targetTagDir + "/" + super.getTagId() + "/notice_list.json.gz", false);

		} else {
			addSignedHeaders("notice", this.targetTagDir + "/" + super.getTagId() + "/notice_list.json.gz", false);
		}
		// app_keyがある場合のみURLを組み立てる
		if (this.appKey != null) {
			url = UrlSigner.buildS3Url(this.appKey, "notice", this.targetTagDir + "/" + super.getTagId() + "/notice_list.json.gz", this.uuid);
		}
		NotificationBatch nb = new NotificationBatch();
		HashMap<String, String> data = new HashMap<String, String>();
		try {

			String response = this.apiClient.requestWithURL(this.headers, null, this.url, null, null);
			JSONObject jsonObject = null;
			if (!TextUtils.isEmpty(response)) {
				jsonObject = new JSONObject(response);
				// The notice arrays are later read from this map as strings and re-parsed with new
				// JSONArray, so each value must be the array's JSON text.
				data = JsonUtils.flattenJsonAsStrings(jsonObject);
			}
			int responseCode = 0;
			if (!TextUtils.isEmpty(data.get("status_code"))) {
				// サーバーレスポンスからレスポンスコード取得
				try {
					responseCode = Integer.parseInt(data.get("status_code"));
				} catch (NumberFormatException e) {
					responseCode = 0;
				}
			}

			// Any other code, including the 0 fallback for an empty or non-numeric reply, returns
			// a batch with an empty list and setFinished never called.
			if (2000 == responseCode && jsonObject != null) {
				// ステータス:処理成功

				FrequencyConfig appFc;
				// A missing or JSON-null app_frequency_config still saves a config, built by
				// parseFrequencyConfig(null) with every limit at 0, so a config is saved in both
				// cases.
				if (!jsonObject.isNull("app_frequency_config")) {

					// JSONオブジェクトからアプリ単位の頻度設定オブジェクト作成
					appFc = parseFrequencyConfig(jsonObject.getJSONObject("app_frequency_config"));

					// 頻度設定を保存
					FrequencyConfigStore.saveFrequencyConfig(appFc, this.appContext);

				} else {
					// app_frequency_config自体を持たない場合も空のFrequencyConfigを保持
					appFc = parseFrequencyConfig(null);

					// 頻度設定を保存
					FrequencyConfigStore.saveFrequencyConfig(appFc, this.appContext);
				}
				/**
				 * 頻度設定値保持用ペイロードを最初のエントリとして保持
				 */
				NotificationPayload fcPayload = new NotificationPayload();
				// Callers find the app-wide config at index 0; this payload has no notice ID or
				// display type set.
				fcPayload.setFrequencyConfig(appFc);
				notices.add(fcPayload);

				if (data.get("notices") != null) {
					// 通知情報のエントリがあれば取得して追加
					notices.addAll(parseNotices(new JSONArray(data.get("notices")), DisplayType.NOTIFICATION_BAR));
				}

				if (data.get("condition_notices") != null) {
					// 条件付き通知情報のエントリがあれば取得して追加
					notices.addAll(parseNotices(new JSONArray(data.get("condition_notices")), DisplayType.NOTIFICATION_BAR));
					// Only the two conditional arrays mark the batch finished; notices and
					// data_notices alone do not.
					nb.setFinished(true);
				}

				// Data notices are tagged APPDATA_ONLY, while notices and condition_notices use
				// NOTIFICATION_BAR.
				if (data.get("data_notices") != null) {
					// データ通知情報のエントリがあれば取得して追加 appDataのみ
					notices.addAll(parseNotices(new JSONArray(data.get("data_notices")), DisplayType.APPDATA_ONLY));
				}

				if (data.get("condition_data_notices") != null) {
					// 条件付きデータ通知情報のエントリがあれば取得して追加
					notices.addAll(parseNotices(new JSONArray(data.get("condition_data_notices")), DisplayType.APPDATA_ONLY));
					nb.setFinished(true);
				}

			}
		} catch (ParseException e) {
			e.getMessage();
			Logger.error();
			// A parse, JSON or null-pointer failure sets the list to null, dropping even the
			// config payload, while an IOException is reported and keeps the list as built so far.
			notices = null;
		} catch (JSONException e) {
			e.getMessage();
			Logger.error();
			notices = null;
		} catch (NullPointerException e) {
			e.getMessage();
			Logger.error();
			notices = null;
		} catch (IOException e) {
			ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
		}

		// A batch is returned even after these failures, so callers see a null notification list
		// rather than a null batch; only a credential failure returns null.
		nb.setNotifications(notices);
		return nb;
	}

	/**
	 * 頻度設定のJSONオブジェクトをパースして{@link FrequencyConfig}にセットします。
	 */
	private static FrequencyConfig parseFrequencyConfig(final JSONObject obj) {
		FrequencyConfig fc = new FrequencyConfig();
		try {
			// A null obj gives a config with every count and interval at 0 and both NG times at
			// 00:00; this is the value saved when the response has no app_frequency_config.
			if (obj == null) {
				// 空の場合、全て0値で初期化
				fc.setPushLimit(0);
				fc.setPushIntervalTime(0);
				fc.setUserPushIntervalTime(0);
				fc.setMaxNoticeCountDaily(0);
				fc.setNgStartTime("00:00");
				fc.setNgEndTime("00:00");
				fc.setExcludedDates(null);
				fc.setDailyNoticeCount(0);

				return fc;
			}

			// These six keys are required. If one is missing, the catch below is reached, later
			// fields are never set and the partly filled object is still returned; for example, a
			// missing push_interval_time leaves only the push limit set.
			fc.setPushLimit(obj.getInt("push_limit"));
			fc.setPushIntervalTime(obj.getInt("push_interval_time"));
			fc.setUserPushIntervalTime(obj.getInt("user_push_interval_time"));
			fc.setMaxNoticeCountDaily(obj.getInt("max_notice_count"));
			fc.setNgStartTime(obj.getString("ng_start_time"));
			fc.setNgEndTime(obj.getString("ng_end_time"));
			// Values that are nested arrays or objects are skipped and other values are stored as
			// strings, so {"a":1,"b":[2]} keeps only a mapped to "1".
			if (obj.has("reset_frequency_date")) {
				// 除外配信日をパース
				JSONObject resetFrequencyDateObj = obj.getJSONObject("reset_frequency_date");
				HashMap<String, String> excludeDates = new HashMap<String, String>();
				Iterator<?> itr = resetFrequencyDateObj.keys();
				while (itr.hasNext()) {
					String date = (String) itr.next();
					Object value = resetFrequencyDateObj.get(date);
					if (value instanceof JSONArray || value instanceof JSONObject) {
						continue;
					}
					excludeDates.put(date, resetFrequencyDateObj.getString(date));
				}
				fc.setExcludedDates(excludeDates);
			}
			// repush_until_opened is optional and is stored through setDailyNoticeCount.
			if (obj.has("repush_until_opened")) {
				fc.setDailyNoticeCount(obj.getInt("repush_until_opened"));
			}
		} catch (Exception e) {
			e.getMessage();
			Logger.error();
		}
		return fc;
	}

	/**
	 * 条件セグメントモデルをパース
	 * @param segments
	 *            セグメント条件のJSONArray
	 * @return パースした条件のList
	 */
	private static List<ConditionMap> parseSegments(final JSONArray segments) {

		// Each array element becomes one ConditionMap. segment_group_andor sets its operator, and
		// every other key must hold an array, which is stored as a string array.
		List<ConditionMap> conditionMapList = new ArrayList<ConditionMap>();
		try {
			for (int i = 0; i < segments.length(); i++) {
				JSONObject conditionObj = segments.getJSONObject(i);
				ConditionMap cMap = new ConditionMap();
				Iterator<?> itr = conditionObj.keys();
				String key;
				while (itr.hasNext()) {
					key = (String) itr.next();
					if (key.equals("segment_group_andor")) {
						cMap.setOperator(conditionObj.getString("segment_group_andor"));
					} else {
						// A non-array value throws and ends the whole loop in the catch, so the
						// list holds only the maps finished before the bad element.
						cMap.put(key, JsonUtils.toStringArray(conditionObj.getJSONArray(key)));
					}
				}
				conditionMapList.add(cMap);
			}

		} catch (JSONException e) {
			e.getMessage();
			Logger.error();
		} catch (Exception e) {
			e.getMessage();
			Logger.error();
		}

		return conditionMapList;
	}

	/**
	 * Copies the POI array into the holder's items and geoareatag_id into its label; on any error
	 * the holder is returned with whatever was set before the failure.
	 */
	private static StringHolder parsePoiCondition(final JSONObject poiConditionJson) {

		StringHolder poiCondition = new StringHolder();
		try {
			poiCondition.setItems(JsonUtils.toStringArray(poiConditionJson.getJSONArray("POI")));
			poiCondition.setLabel(poiConditionJson.getString("geoareatag_id"));
		} catch (Exception e) {
			e.getMessage();
			Logger.error();
		}
		return poiCondition;
	}

	/**
	 * 既知の配信条件以外があるかをチェックします。
	 * @param object
	 *            配信条件のJSONオブジェクト
	 * @return true 不明な配信条件を含む false 全て既知
	 */
	private static boolean hasUnknownCondition(final JSONObject object) {

		// Returns true as soon as one key matches none of the three NoticeConfigKey strings, so an
		// empty object or one with only known keys returns false.
		Iterator<?> itr = object.keys();
		while (itr.hasNext()) {
			int k = 0;
			String key = (String) itr.next();
			for (NoticeConfigKey noticeConfigKey : NoticeConfigKey.values()) {
				if (key.equals(noticeConfigKey.getKey())) {
					k++;
					break;
				}
			}
			if (k == 0) {
				// 一度もhitしなかった場合
				return true;
			}
		}
		return false;

	}

	/**
	 * 通知情報をパースする。
	 *
	 * @param noticeJsonArray
	 *            パースしたい通知情報のJSONArray
	 * @return パースした通知情報をのListインスタンス
	 */
	private ArrayList<NotificationPayload> parseNotices(final JSONArray noticeJsonArray, final NotificationPayload.DisplayType displayType) {
		// Each entry is parsed inside its own try, so a malformed entry is skipped with a warning
		// and the rest of the array is still read.
		ArrayList<NotificationPayload> notices = new ArrayList<NotificationPayload>();
		for (int i = 0; i < noticeJsonArray.length(); i++) {
			NotificationPayload payload = new NotificationPayload();
			try {
				JSONObject object = noticeJsonArray.getJSONObject(i);

				// 開始終了日時の範囲内で通知を受け取るための処理
				String publishStart = object.getString("publish_start"); // 開始時間のjson取得
				String publishEnd = object.getString("publish_end"); // 終了時間のjson取得
				long startMillis = DateUtils.elapsedSinceParsed(publishStart, "yyyy-MM-dd HH:mm:ss");
				long endMillis = DateUtils.elapsedSinceParsed(publishEnd, "yyyy-MM-dd HH:mm:ss");
				// elapsedSinceParsed gives the time from now to the given instant, so a start more than
				// 59 seconds ahead, or an end already reached, skips the entry. For example, a
				// start 30 seconds away is accepted, but one 60 seconds away is not.
				if (startMillis > 59000 || endMillis <= 0) {
					// 配信期間外の通知は対象外
					continue;
				}
				payload.setType(displayType);
				String noticeId = object.optString("notice_id", null);
				if (noticeId == null) {
					// An entry without a notice_id is skipped; later entries are still read.
					continue;
				}
				payload.setNoticeId(noticeId);

				// optString with a null fallback leaves title, message, url and extra data null
				// when the key is absent, rather than an empty string.
				payload.setTitle(object.optString("title", null));
				payload.setMessage(object.optString("message", null));
				payload.setUrl(object.optString("url", null));
				payload.setStartDate(publishStart);
				payload.setEndDate(publishEnd);
				payload.setExtraData(object.optString("distribution_notice_data", null));

				// 通知個別の頻度設定の取得
				if (!object.isNull("notice_frequency_config")) {

					FrequencyConfig fc = parseFrequencyConfig(object.getJSONObject("notice_frequency_config"));
					payload.setFrequencyConfig(fc);

				}

				// 通知の配信条件の取得
				if (!object.isNull("conditions")) {
					JSONObject conditionJson = object.getJSONObject("conditions");
					// A single key outside the three known ones drops the whole notice rather than
					// being ignored.
					if (hasUnknownCondition(conditionJson)) {
						// 不明な配信条件を含む場合続行しません
						continue;
					}

					// Each present condition must hold an object with the expected inner key
					// (segments, poi or group_id); if it does not, the exception skips the notice.
					if (!conditionJson.isNull(NoticeConfigKey.noticeSegmentsConfig.getKey())) {
						// セグメント設定を取得
						JSONObject segments = conditionJson.getJSONObject(NoticeConfigKey.noticeSegmentsConfig.getKey());
						payload.setActions(parseSegments(segments.getJSONArray("segments")));
					}

					if (!conditionJson.isNull(NoticeConfigKey.noticePoiConfig.getKey())) {
						// 位置情報対象を取得
						JSONObject poiConditionJson = conditionJson.getJSONObject(NoticeConfigKey.noticePoiConfig.getKey()).getJSONObject("poi");
						payload.setPayload(parsePoiCondition(poiConditionJson));
					}

					if (!conditionJson.isNull(NoticeConfigKey.noticeGroupIdConfig.getKey())) {
						// グループ配信対象を設定
						payload.setMemberGroupId(conditionJson.getJSONObject(NoticeConfigKey.noticeGroupIdConfig.getKey()).getString("group_id"));
					}

				}

			} catch (Exception e) {
				e.getLocalizedMessage();
				Logger.warn();
				continue;
			}
			// Reached only when no check above continued and nothing threw.
			notices.add(payload);
		}
		return notices;
	}

	/**
	 * 配信条件設定区分
	 *
	 */
	private enum NoticeConfigKey {

		/**
		 * Condition keys accepted inside a notice's conditions object; hasUnknownCondition treats
		 * any other key as unknown.
		 */
		noticeSegmentsConfig("notice_segments_config"),
		noticePoiConfig("notice_poi_config"),
		noticeGroupIdConfig("notice_group_id_config");

		private String key;

		private NoticeConfigKey(final String key) {
			this.key = key;
		}

		public final String getKey() {
			return this.key;
		}
	}

}
