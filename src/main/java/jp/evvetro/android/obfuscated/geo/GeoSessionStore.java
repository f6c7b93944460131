/*
 * Stores geo-area sessions as one JSON object per line in two text files in the app's session
 * directory: one file for plain sessions and one for polygon sessions that also embed their area.
 * Save methods append a line whose start and last-update times are the same stamp. Update methods
 * rewrite the line matched by session id, keeping the start time and refreshing the last-update
 * time. Load methods look up a line by a quoted area-id substring and parse it. Delete methods
 * drop lines containing the area id. The private builders and parsers convert between these lines
 * and GeoSession, GeoPolygonSession and nested GeoArea objects.
 */
package jp.evvetro.android.obfuscated.geo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.model.BaseEntity;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオエリアセッション格納クラス
 * 
 */
public final class GeoSessionStore 
{
	/**
	 * 日時フォーマット
	 */
	private static final String PROFILE_PASSPORT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	
	/**
	 * ジオエリアセッション情報を読み込む
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 * @return ジオエリアセッション情報
	 */
	public static GeoSession loadSession(Context context, String areaId) {
		
		// ジオエリアIDの検索文字列作成
		StringBuilder areaIdBuilder = new StringBuilder("geo_area_id\":\"");
		// The search key is the key and value as they appear in the stored JSON. The closing quote
		// keeps area "12" from matching a line for area "123".
		areaIdBuilder.append(areaId).append("\"");

		// ジオエリアセッション情報読み込み
		String sessionText = 
				FileUtils.findLine(context, 
							"pp_geo_session.txt", 
							FileUtils.getAppDataPath(context,
											"/files/ppsdk2/session/"),
							areaIdBuilder.toString());
		
		// 戻り値格納
		return parseSession(sessionText);
	}
	
	
	/**
	 * ポリゴンジオエリアセッション情報を読み込む
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 * @return ジオエリアセッション情報
	 */
	public static GeoPolygonSession loadPolygonSession(Context context, String areaId) {
		
		// ジオエリアIDの検索文字列作成
		StringBuilder areaIdBuilder = new StringBuilder("geo_area_id\":\"");
		// The same quoted key-and-value lookup as loadSession, run against the polygon session
		// file.
		areaIdBuilder.append(areaId).append("\"");
		
		// ジオエリアセッション情報読み込み
		String sessionText = 
				FileUtils.findLine(context,
							"pp_geo_polygon_session.txt",
							FileUtils.getAppDataPath(context, 
											"/files/ppsdk2/session/"),
							areaIdBuilder.toString());
		
		// 戻り値格納
		return parsePolygonSession(sessionText);
	}
	
	/**
	 * ポリゴンジオエリアセッション情報を読み込む
	 * @param context コンテキスト
	 * @return ポリゴンジオエリアセッションリスト
	 */
	public static List<GeoPolygonSession> loadPolygonSessions(final Context context) {
		
		// Every line of the polygon file is parsed, so the result holds all stored polygon
		// sessions in file order.
		List<String> lines = FileUtils.readLines("pp_geo_polygon_session.txt",
						FileUtils.getAppDataPath(context,
										"/files/ppsdk2/session/"));
		if (lines == null) {
			// A null from readLines is passed on as null, not as an empty list, so callers must
			// check for both.
			return null;
		}
		
		List<GeoPolygonSession> sessions = new ArrayList<GeoPolygonSession>();
		for (String line : lines) {
			GeoPolygonSession session = parsePolygonSession(line);
			// parsePolygonSession returns null only for a null line. A malformed line still yields
			// a session holding whatever fields were read before the failure.
			if (session != null) {
				sessions.add(session);
			}
		}
		
		return sessions;
	}
	
	/**
	 * ジオエリアセッション情報を保存する
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 * @param sessionId セッションID
	 * @param nowDate 現在時刻
	 */
	public static void saveSession(Context context, 
								   String areaId,
								   String sessionId,
								   Date nowDate) {
		// 引数チェック
		if (areaId == null || sessionId == null) {
			// A missing area id or session id makes this a no-op. nowDate is not checked here.
			return;
		}
		
		// One formatted stamp with millisecond precision fills both the start and the last-update
		// time of a new session.
		final String nowTime = 
				DateUtils.formatDate(nowDate, PROFILE_PASSPORT_DATE_FORMAT);
		// セッションデータ作成
		String sessionJson = buildSessionJson(areaId, 
										   sessionId, 
										   nowTime, 
										   nowTime);

		// セッションデータ書き込み
		FileUtils.appendLine(context, 
							 "pp_geo_session.txt", 
							 FileUtils.getAppDataPath(context,
											 "/files/ppsdk2/session/"),
							 sessionJson,
							 true);
	}
	
	
	/**
	 * ポリゴンジオエリアセッション情報を保存する
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 * @param sessionId セッションID
	 * @param nowDate 現在時刻
	 * @param polygonArea ポリゴンエリア
	 */
	public static void savePolygonSession(Context context, 
				String areaId, 
				String sessionId, 
				Date nowDate, 
				GeoArea polygonArea) {
		
		// 引数チェック
		if (areaId == null || sessionId == null || polygonArea == null) {
			// Any null among the area id, session id or area skips the write entirely.
			return;
		}

		// buildGeoAreaJson returns null if a JSON put fails, for example on a NaN coordinate. That
		// null is then passed on as the area value.
		String polygonAreaJson = buildGeoAreaJson(polygonArea);
		final String nowTime = 
				DateUtils.formatDate(nowDate, PROFILE_PASSPORT_DATE_FORMAT);

		// セッションデータ作成
		String sessionJson = buildPolygonSessionJson(areaId, 
										   sessionId, 
										   nowTime, 
										   nowTime, 
										   polygonAreaJson);

		// セッションデータ書き込み
		FileUtils.appendLine(context, 
							 "pp_geo_polygon_session.txt", 
							 FileUtils.getAppDataPath(context,
									 	"/files/ppsdk2/session/"),
							 sessionJson,
							 true);
	}

	/**
	 * ジオエリアセッション情報を更新する
	 * @param context コンテキスト
	 * @param session ジオエリアセッション情報
	 */
	public static void updateSession(Context context, GeoSession session) {
		
		// 引数チェック
		if (context == null || session == null) {
			// A null context or session makes the update a no-op. Otherwise the rebuilt line keeps
			// the session's stored start time and takes the current time as its last-update time.
			// It replaces lines matched by session id rather than area id.
			return;
		}
		
		// 最終更新時間を現在時間に更新
		final String nowTime = 
				DateUtils.formatDate(new Date(), PROFILE_PASSPORT_DATE_FORMAT);
		
		// セッションデータ作成
		String sessionJson = buildSessionJson(session.getAreaId(), 
										   session.getSessionId(),
										   session.getStartTime(), 
										   nowTime);
		
		// セッションデータ書き込み
		FileUtils.replaceLines(context,
							   "pp_geo_session.txt",
							   FileUtils.getAppDataPath(context,
											   "/files/ppsdk2/session/"),
							   session.getSessionId(),
							   sessionJson);
	}
	
	/**
	 * ポリゴンジオエリアセッション情報を更新する
	 * @param context コンテキスト
	 * @param session ジオエリアセッション情報
	 */
	public static void updatePolygonSession(Context context, GeoPolygonSession session) {
		// 引数チェック
		if (context == null || session == null) {
			// Same rules as updateSession, but for the polygon file; the area is re-serialised on
			// every update.
			return;
		}
		
		// Nothing checks getArea here. A null area gives a null area string from buildGeoAreaJson.
		String polygonAreaJson = buildGeoAreaJson(session.getArea());
		// 最終更新時間を現在時間に更新
		final String nowTime = 
				DateUtils.formatDate(new Date(), PROFILE_PASSPORT_DATE_FORMAT);
		
		// セッションデータ作成
		String sessionJson = buildPolygonSessionJson(session.getAreaId(), 
										   session.getSessionId(),
										   session.getStartTime(), 
										   nowTime,
										   polygonAreaJson);
		
		// セッションデータ書き込み
		FileUtils.replaceLines(context,
							   "pp_geo_polygon_session.txt",
							   FileUtils.getAppDataPath(context,
											   "/files/ppsdk2/session/"),
							   session.getSessionId(),
							   sessionJson);
	}
	
	/**
	 * ジオエリアセッション情報を削除する
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 */
	public static void deleteSession(Context context, String areaId) {
		// ジオエリアセッション情報からジオエリアを削除
		FileUtils.removeLinesContaining(context, 
				"pp_geo_session.txt",
				FileUtils.getAppDataPath(context, 
						"/files/ppsdk2/session/"), 
				areaId);
	}

	/**
	 * ポリゴンジオエリアセッション情報を削除する
	 * @param context コンテキスト
	 * @param areaId ジオエリアID
	 */
	public static void deletePolygonSession(final Context context, final String areaId) {
		// ジオエリアセッション情報からジオエリアを削除
		FileUtils.removeLinesContaining(context, 
				"pp_geo_polygon_session.txt",
				FileUtils.getAppDataPath(context, 
						"/files/ppsdk2/session/"), 
				areaId);
	}
	
	/**
	 * ジオエリアセッションファイルを削除する
	 * @param context コンテキスト
	 */
	public static void clearSessions(final Context context) {
		// Both files sit in the same directory, so these two deletes remove every stored session
		// of either kind.
		String sessionsDir = FileUtils.getAppDataPath(context, "/files/ppsdk2/session/");
		FileUtils.deleteFile(context, "pp_geo_session.txt", sessionsDir);
		FileUtils.deleteFile(context, "pp_geo_polygon_session.txt", sessionsDir);
	}
	
	/**
	 * セッション文字列を、セッションのクラスオブジェクトにパースする
	 * @param source セッション文字列
	 * @return セッションクラスオブジェクト
	 */
	private static GeoSession parseSession(String source) 
	{
		if (source == null) {
			// Only a null line returns null. Any non-null input produces an object, even if
			// parsing fails.
			return null;
		}
		
		// The session is created before parsing, so on failure it keeps the fields set before the
		// throwing getString and leaves the rest null.
		GeoSession session = new GeoSession();
		try {
			JSONObject jsonObj = new JSONObject(source);
			session.setAreaId(jsonObj.getString("geo_area_id"));
			session.setSessionId(jsonObj.getString("geo_area_session_id"));
			session.setLastUpdateTime(jsonObj.getString("geo_area_last_update_time"));
			session.setStartTime(jsonObj.getString("geo_area_start_time"));
		} catch (Exception err) {
			// Parse errors, including a missing key, are logged without detail and swallowed.
			Logger.d();
		}
		
		return session;
	}
	
	/**
	 * セッション文字列を、セッションのクラスオブジェクトにパースする
	 * @param source セッション文字列
	 * @return セッションクラスオブジェクト
	 */
	private static GeoPolygonSession parsePolygonSession(String source) 
	{
		if (source == null) {
			// A null line, such as a failed lookup, returns null.
			return null;
		}
		
		GeoPolygonSession session = new GeoPolygonSession();
		try {
			JSONObject jsonObj = new JSONObject(source);
			session.setAreaId(jsonObj.getString("geo_area_id"));
			session.setSessionId(jsonObj.getString("geo_area_session_id"));
			session.setLastUpdateTime(jsonObj.getString("geo_area_last_update_time"));
			session.setStartTime(jsonObj.getString("geo_area_start_time"));
			
			// The area key is optional, so a line without it loads with a null area instead of
			// failing. The area is read back as a string and parsed separately.
			if (jsonObj.has("geo_polygon_area_list")) {
				String polygonAreaJson = jsonObj.getString("geo_polygon_area_list");
				session.setArea(parseGeoArea(polygonAreaJson));
			}
		} catch (Exception err) {
			// A failure anywhere, including inside parseGeoArea, leaves a partly filled session
			// that is still returned.
			Logger.d();
		}
		
		return session;
	}

	/**
	 * セッション文字列作成
	 * @param areaId ジオエリアID
	 * @param sessionId セッションID
	 * @param startTime ジオエリアセッション開始時間
	 * @param lastUpdateTime 最終更新時間
	 * @return セッション文字列
	 */
	private static String buildSessionJson(String areaId, 
										   String sessionId,
										   String startTime, 
										   String lastUpdateTime) {
		// The output key order follows the HashMap, not the put order. Lookups search for a
		// key-value substring, so order does not matter to them.
		Map<String, String> sessionMap = new HashMap<String, String>();
		sessionMap.put("geo_area_id", areaId);
		sessionMap.put("geo_area_session_id", sessionId);
		sessionMap.put("geo_area_start_time", startTime);
		sessionMap.put("geo_area_last_update_time", lastUpdateTime);
		
		return ParseUtils.toJsonString(sessionMap);
	}

	/**
	 * セッション文字列作成
	 * @param areaId ジオエリアID
	 * @param sessionId セッションID
	 * @param startTime ジオエリアセッション開始時間
	 * @param lastUpdateTime 最終更新時間
	 * @param geoAreaJson ジオエリア情報文字列
	 * @return セッション文字列
	 */
	private static String buildPolygonSessionJson(final String areaId, 
                                           final String sessionId,
                                           final String startTime, 
                                           final String lastUpdateTime,
                                           final String geoAreaJson) {
		Map<String, String> sessionMap = new HashMap<String, String>();
		sessionMap.put("geo_area_id", areaId);
		sessionMap.put("geo_area_session_id", sessionId);
		sessionMap.put("geo_area_start_time", startTime);
		sessionMap.put("geo_area_last_update_time", lastUpdateTime);
		// The area is passed in as an already-serialised string. parsePolygonSession reads it back
		// with getString and parses it again.
		sessionMap.put("geo_polygon_area_list", geoAreaJson);
		
		return ParseUtils.toJsonString(sessionMap);
	}
	
	/**
	 * ジオエリア情報作成
	 * @param area ジオエリア情報
	 * @return ジオエリア情報JSON文字列
	 */
	private static String buildGeoAreaJson(final GeoArea area) {
		if (area == null)
		{
			// A null area serialises to null rather than to an empty object.
			return null;
		}
		
		// This stays null if any put throws, so a JSON failure returns the same null as a null
		// area.
		String resultStr = null;
		try {
			JSONObject geoAreaJson = new JSONObject();
			geoAreaJson.put("geoAreaID", area.areaId);
			geoAreaJson.put("geoAreaName", area.name);

			geoAreaJson.put("southWestLat", area.southWestLat);
			geoAreaJson.put("southWestLon", area.southWestLon);
			geoAreaJson.put("northEastLat", area.northEastLat);
			geoAreaJson.put("northEastLon", area.northEastLon);

			geoAreaJson.put("shapeType", area.shapeType);
			geoAreaJson.put("areaType", area.areaType);

			// Errors while writing record fields are caught inside writeRecordFields and do not
			// abort the area.
			writeRecordFields(geoAreaJson, area);
			
			JSONArray geoTagArray = new JSONArray();
			// Tags and locations must be non-null lists. Each list becomes a JSON array of objects
			// in list order.
			for (GeoAreaTag areaTag : area.tags) {
				JSONObject tagJson  = new JSONObject();
				tagJson.put("geoAreaID", areaTag.areaId);
				tagJson.put("geoAreaTagID", areaTag.tagId);
				tagJson.put("geoAreaTagName", areaTag.tagName);
				writeRecordFields(tagJson, areaTag);
				geoTagArray.put(tagJson);
			}
			geoAreaJson.put("geoAreaTags", geoTagArray);
			
			JSONArray locationArray = new JSONArray();
			for (GeoAreaLocation areaLocation : area.locations) {
				JSONObject locationJson = new JSONObject();
				locationJson.put("geoAreaID", areaLocation.areaId);
				// num carries each location's order number, which parseGeoArea restores into
				// locationNum.
				locationJson.put("num", areaLocation.locationNum);
				locationJson.put("geoAreaLatitude", areaLocation.latitude);
				locationJson.put("geoAreaLongitude", areaLocation.longitude);
				locationJson.put("geoAreaRadius", areaLocation.radius);
				writeRecordFields(locationJson, areaLocation);
				locationArray.put(locationJson);
			}
			
			geoAreaJson.put("geoAreaLocations", locationArray);
			resultStr = geoAreaJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultStr;
	}
	
	/**
	 * copy default record field.
	 * @param jsonObject jsonobject
	 * @param obj table
	 */
	private static void writeRecordFields(JSONObject jsonObject, BaseEntity obj) {
		try {
			// These five keys must match readRecordFields exactly, since each side looks fields up
			// by name.
			jsonObject.put("id", obj.rowId);
			jsonObject.put("created", obj.createdAt);
			jsonObject.put("modified", obj.modifiedAt);
			jsonObject.put("ngFlag", obj.ngFlag);
			jsonObject.put("updateClass", obj.updateClass);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * ジオエリア情報生成
	 * @param source ジオエリア情報文字列
	 * @return ジオエリア情報
	 */
	private static GeoArea parseGeoArea(final String source) {
		
		if (source == null) {
			// A null area string, as from a line lacking an area, yields a null area.
			return null;
		}
		
		// On a JSON failure, a partly filled area is returned rather than null.
		GeoArea area = new GeoArea();
		try {
			JSONObject geoAreaJson = new JSONObject(source);
			// getInt also accepts a numeric string, so "12" and 12 both load as 12.
			area.areaId = geoAreaJson.getInt("geoAreaID");
			area.name = geoAreaJson.getString("geoAreaName");

			area.southWestLat = geoAreaJson.getDouble("southWestLat");
			area.southWestLon = geoAreaJson.getDouble("southWestLon");
			area.northEastLat = geoAreaJson.getDouble("northEastLat");
			area.northEastLon = geoAreaJson.getDouble("northEastLon");

			area.shapeType = geoAreaJson.getInt("shapeType");
			area.areaType = geoAreaJson.getInt("areaType");

			readRecordFields(area, geoAreaJson);
			
			// A missing tag array throws here, leaving the tags and locations unread.
			JSONArray tagArray = geoAreaJson.getJSONArray("geoAreaTags");
			List<GeoAreaTag> tagList = new ArrayList<GeoAreaTag>();
			for (int i = 0; i < tagArray.length(); i++) {
				// A non-object element throws ClassCastException. The JSONException catch here
				// does not handle it, so it reaches parsePolygonSession's catch.
				JSONObject tagJson = (JSONObject)tagArray.get(i);
				GeoAreaTag tag = new GeoAreaTag();
				tag.areaId = tagJson.getInt("geoAreaID");
				tag.tagId = tagJson.getString("geoAreaTagID");
				tag.tagName = tagJson.getString("geoAreaTagName");
				readRecordFields(tag, tagJson);
				tagList.add(tag);
			}
			// The list is assigned only after every tag parses. A bad tag therefore leaves
			// area.tags untouched.
			area.tags = tagList;
			
			JSONArray locationArray = geoAreaJson.getJSONArray("geoAreaLocations");
			List<GeoAreaLocation> locationList = new ArrayList<GeoAreaLocation>();
			for (int i = 0; i < locationArray.length(); i++) {
				JSONObject locationJson = (JSONObject)locationArray.get(i);
				GeoAreaLocation location = new GeoAreaLocation();
				location.areaId = locationJson.getInt("geoAreaID");
				location.locationNum = locationJson.getInt("num");
				location.latitude = locationJson.getDouble("geoAreaLatitude");
				location.longitude = locationJson.getDouble("geoAreaLongitude");
				// getInt truncates a fractional radius, so 150.9 becomes 150.
				location.radius = locationJson.getInt("geoAreaRadius");
				readRecordFields(location, locationJson);
				
				locationList.add(location);
			}
			
			// Like the tags, the locations are assigned only once the whole array has parsed.
			area.locations = locationList;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return area;
	}
	
	/**
	 * copy default record field.
	 * @param obj table
	 * @param jsonObject jsonobject
	 */
	private static void readRecordFields(BaseEntity obj, JSONObject jsonObject) {
		try {
			// Each getter throws on a missing key, so fields after the first missing one keep
			// their prior values. The error is printed and not rethrown, so the caller goes on
			// parsing.
			obj.rowId = jsonObject.getInt("id");
			obj.createdAt = jsonObject.getString("created");
			obj.modifiedAt = jsonObject.getString("modified");
			obj.ngFlag    = jsonObject.getInt("ngFlag");
			obj.updateClass   = jsonObject.getString("updateClass");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
