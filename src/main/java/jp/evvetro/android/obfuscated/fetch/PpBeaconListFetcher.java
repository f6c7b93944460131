/*
 * Downloads the app's beacon list through a request with signed headers and, when the list has
 * changed, rebuilds the local beacon tables from it. fetchBeaconList gets credentials as needed,
 * requests ppbeacon_list.json.gz with the last-modified key and headHeaders, and records server
 * and client fetch times on status 2000 or 204. On 2000 it skips saving when the list's created
 * time equals the saved one. Otherwise saveBeaconList parses tags and beacons, replaces the stored
 * beacons and their "p" tags, and then syncs the two last-modified keys.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.dbaccess.BeaconDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPビーコン一覧登録クラス
 *
 */
public final class PpBeaconListFetcher extends BaseRequest {
	public PpBeaconListFetcher(final Context context) {
		super(context);
	}

	/**
	 * 対象可能ビーコン一覧を取得し、DBに登録します。
	 * @return 取得・登録に成功した場合true
	 */
	public final boolean fetchBeaconList() {
		// Stays false for any status other than 2000 or 204.
		boolean result = false;

		TokenRequest tr = null;
		if (AppMetaData.isS3AuthDisuseFlag(this.appContext)) {
			// nop だけど何もしない 認証を行わずに実行
		} else if (!this.isCredentialValid()) {
			// 認証情報を取得
			tr = new TokenRequest(this.appContext);
			if (!tr.requestCredentials()) {
				return false;
			}
			addSignedHeaders("beacon", "ppbeacon_list.json.gz", true);

		} else {
			addSignedHeaders("beacon", "ppbeacon_list.json.gz", true);
		}
		// app_keyがある場合のみURLを組み立てる
		if (this.appKey != null) {
			url = UrlSigner.buildS3Url(this.appKey, "beacon", "ppbeacon_list.json.gz", this.uuid);
		}

		HashMap<String, String> data = new HashMap<String, String>();
		try {
			String response = "";

			try {
				// A network failure is reported but not rethrown, so response stays empty,
				// responseCode ends up 0 and the method returns false.
				response = this.apiClient.requestWithURL(this.headers, null, this.url, "ppbeacon_list_last_modified", headHeaders);
			} catch (IOException e) {
				ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
			}
			JSONObject jsonObject = null;
			// Read even when the request failed; it is stored as the server fetch date on 2000 or
			// 204.
			long serverTime = apiClient.getServerTime();
			new StringBuilder().append("サーバ処理終了【PPビーコン】response:").append(response)
					.append(" servertime:").append(serverTime)
					.append(" serverdate:")
					.append(DateUtils.formatDate(new Date(serverTime), "yyyy/MM/dd HH:mm:ss"))
					.append(" clienttime:").append(new Date().getTime())
					.append(" clientdate:").append(DateUtils.formatNow("yyyy/MM/dd HH:mm:ss")).toString();
			Logger.info();
			if (!TextUtils.isEmpty(response)) {
				jsonObject = new JSONObject(response);
				data = JsonUtils.flattenJson(jsonObject);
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

			// Both fetch dates are recorded before the created check, so they update even when the
			// list is unchanged or the save then fails.
			if (2000 == responseCode) {
				// 本日のビーコンデータ取得時間記録
				LogStore.setListDate(this.appContext, "ppbeacon_list_server_date", serverTime);
				LogStore.setListDate(this.appContext, "ppbeacon_list_client_date", new Date().getTime());
				// ステータス:処理成功

				// 作成日時が前回と同じ場合は登録不要
				if (PrefsHelper.getLong(this.appContext, "pp_logs_data", "ppbeacon_list_created_date") == DateUtils.parseMillis(data.get("created"), "yyyy-MM-dd HH:mm:ss")) {
					// Both sides are milliseconds, so a created stamp equal to the one stored
					// after the last save returns true without touching the database.
					return true; // 正常終了

				} else if (!saveBeaconList(data)) { // データ保存
					result = false;
				} else {
					// The created time is stored only after a successful save, so a failed save is
					// tried again on the next fetch even if created is unchanged.
					LogStore.setListDate(this.appContext, "ppbeacon_list_created_date", DateUtils.parseMillis(data.get("created"), "yyyy-MM-dd HH:mm:ss"));
					result = true;
				}

			} else if (204 == responseCode) {
				// ステータス:コンテンツの更新なし
				// 本日のビーコンデータ取得時間変更
				LogStore.setListDate(this.appContext, "ppbeacon_list_server_date", serverTime);
				LogStore.setListDate(this.appContext, "ppbeacon_list_client_date", new Date().getTime());
				result = true;
			} else {
				// ステータス:エラー
			}
		} catch (ParseException e) {
			// Parse and JSON errors are only logged, while null-pointer and other exceptions are
			// also sent to ErrorReporter; every one returns false.
			Logger.error();
			result = false;
		} catch (JSONException e) {
			Logger.error();
			result = false;
		} catch (NullPointerException e) {
			Logger.error();
			ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
			result = false;
		} catch (Exception e) {
			ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
			result = false;
		}
		return result;
	}

	/**
	 * 取得した「対象可能ビーコン一覧」をデータベースに登録します。
	 * @param data APIサーバから取得した「対象可能ビーコン一覧」
	 * @return 登録に成功した場合true
	 */
	private static boolean saveBeaconList(final HashMap<String, String> data) {
		// The whole list is parsed in memory first, so a malformed tag or beacon aborts before any
		// database row is deleted.
		boolean result = false;
		try {
			ArrayList<PpBeacon> beaconList = new ArrayList<PpBeacon>();
			// data and tags must each hold the JSON text of an array; a missing or malformed value
			// throws into the catch.
			JSONArray dataJsonArray = new JSONArray(data.get("data"));
			JSONArray tagsJsonArray = new JSONArray(data.get("tags"));
			HashMap<String, String> tagMaster = new HashMap<String, String>();
			for (int i = 0; i < tagsJsonArray.length(); i++) {
				JSONObject object = tagsJsonArray.getJSONObject(i);
				// Maps tag id to tag name; a duplicate id keeps the last name.
				tagMaster.put(object.getString("id"), object.getString("name"));
			}

			for (int i = 0; i < dataJsonArray.length(); i++) {
				JSONObject object = dataJsonArray.getJSONObject(i);

				String productNo = object.getString("product_no");
				// beacon_tags is read as a string and re-parsed; each element must be a string, or
				// the cast below throws and the whole save fails.
				JSONArray tagsArray = new JSONArray(object.getString("beacon_tags"));
				ArrayList<BeaconTag> tags = new ArrayList<BeaconTag>();
				for (int j = 0; j < tagsArray.length(); j++) {
					BeaconTag tag = new BeaconTag();
					tag.beaconDataId = productNo;
					tag.tagId = (String) tagsArray.get(j);
					// A tag ID absent from the tag master gives a null tagName rather than an
					// error.
					tag.tagName = tagMaster.get(tagsArray.get(j));
					// Every tag from this list has kind p, the same kind deleted below before the
					// new list is inserted.
					tag.kind = "p";
					tags.add(tag);
				}
				PpBeacon beacon = new PpBeacon();
				beacon.productNo = productNo;
				beacon.name = object.getString("name");
				beacon.latitude = ParseUtils.toDouble(object.getString("latitude"));
				beacon.longitude = ParseUtils.toDouble(object.getString("longitude"));
				beacon.property = object.getString("property");
				beacon.beaconKey = object.getString("beaconkey");
				beacon.hashKey = object.getString("hashkey");
				// JSON null is stored as Java null here, whereas getString would return the text
				// "null".
				if (object.isNull("beacon_date")) {
					beacon.beaconDate = null;
				} else {
					beacon.beaconDate = object.getString("beacon_date");
				}
				if (object.isNull("server_date")) {
					beacon.serverDate = null;
				} else {
					beacon.serverDate = object.getString("server_date");
				}
				beacon.tags = tags;
				beaconList.add(beacon);
			}

			// ビーコン情報をDBに登録（すでにデータがある場合は全削除）
			if (BeaconDatabaseOps.hasBeaconData(appContext)) {
				if (!BeaconDatabaseOps.deleteAllBeacons(appContext)) {
					return false; // ビーコン削除失敗
				} else if (!BeaconDbAccess.deleteBeaconTags(appContext, "p")) {
					return false; // ビーコンタグ削除失敗
				}
			}
			result = BeaconDatabaseOps.replaceBeacons(appContext, beaconList);
			// On success the saved date takes the current last-modified value; on failure
			// last-modified goes back to the saved date, so both keys end equal either way.
			if (result) {
				LogStore.setLastModified(appContext, "ppbeacon_list_db_save_date", PrefsHelper.getLong(appContext, "pp_logs_data", "ppbeacon_list_last_modified"));
			} else {
				LogStore.setLastModified(appContext, "ppbeacon_list_last_modified", PrefsHelper.getLong(appContext, "pp_logs_data", "ppbeacon_list_db_save_date"));
			}
		} catch (Exception e) {
			// 失敗時はその時点の結果を返す
			// As for a failed replace, last-modified is reverted to the previous save date.
			LogStore.setLastModified(appContext, "ppbeacon_list_last_modified", PrefsHelper.getLong(appContext, "pp_logs_data", "ppbeacon_list_db_save_date"));
		}
		return result;
	}
}
