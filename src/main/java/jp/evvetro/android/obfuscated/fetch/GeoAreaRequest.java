/*
 * Downloads the geo-area list, turns it into GeoArea objects with their coordinates and tags, and
 * replaces the stored geo-area tables. fetchGeoAreaList signs GET and HEAD requests unless auth is
 * disabled, then calls the network client with the key "geoarea_list_last_modified" and the HEAD
 * headers. On status 2000 it compares the list's created time with the one saved in the logs
 * store, and only a different list reaches storeGeoAreas. storeGeoAreas maps tag ids to names,
 * parses the areas through parseGeoAreas and its helpers, clears the tables and saves. The created
 * time is recorded only after a successful save.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.dao.DatabaseFactory;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.dbaccess.GeoAreaLocator;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.provider.TagProvider;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオエリア取得
 */
public final class GeoAreaRequest extends BaseRequest {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public GeoAreaRequest(Context context) {
        super(context);
    }

    /**
     * ジオエリア情報を取得しデータストアに保存する。
     *
     * @return 成功（または更新無し）の場合 {@code true}
     */
    public final boolean fetchGeoAreaList() {
        boolean success = false;
        if (!AppMetaData.isS3AuthDisuseFlag(appContext)) {
            // 認証情報が無効な場合は再取得する
            if (!isCredentialValid()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                if (!tokenRequest.requestCredentials()) {
                    return false;
                }
            }
            // 署名付きヘッダーの生成
            String fileName = "geoarea_list.json.gz";
            // Passing withHead as true builds headHeaders, which go to the client together with
            // the GET headers.
            addSignedHeaders("geoarea", fileName, true);
        }

        if (appKey != null) {
            this.url = UrlSigner.buildS3Url(appKey, "geoarea", "geoarea_list.json.gz", uuid);
        }
        HashMap<String, String> resultMap = new HashMap<>();
        try {
            String responseJson = apiClient.requestWithURL(
                    headers, null, url, "geoarea_list_last_modified", headHeaders);
            // An empty response leaves resultMap empty, so statusCode stays 0, the last branch
            // runs and the method returns false.
            if (!TextUtils.isEmpty(responseJson)) {
                resultMap = JsonUtils.flattenJson(new JSONObject(responseJson));
            }
            int statusCode = 0;
            // A missing or non-numeric status_code is treated as 0.
            if (!TextUtils.isEmpty(resultMap.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(resultMap.get("status_code"));
                } catch (NumberFormatException ignored) {
                }
            }
            if (2000 == statusCode) {
                long latestCreateDate = PrefsHelper.getLong(appContext, "pp_logs_data", "geoarea_list_created_date");
                // The "yyyy-MM-dd HH:mm:ss" text is turned into milliseconds so it can be compared
                // with the saved long value.
                long currentDate = DateUtils.parseMillis(resultMap.get("created"), "yyyy-MM-dd HH:mm:ss");

                // A created time equal to the last saved one means the stored data is current, so
                // the method returns true without touching the database.
                if (latestCreateDate == currentDate) {
                    return true;
                }

                // ジオエリア情報を保存
                success = storeGeoAreas(resultMap);
                // The date is written only after storage succeeds. After a failed save the dates
                // still differ, so the next fetch tries the save again.
                if (success) {
                    // 本セットアップが正常完了した場合にのみlogsデータストアに最終更新日時を保存する。
                    LogStore.setListDate(appContext,
                            "geoarea_list_created_date",
                            DateUtils.parseMillis(
                                    resultMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
                    success = true;
                }
            } else if (204 == statusCode) {
                // 取得する内容が無い為、何もせず。
                return true;
            } else {
                new StringBuilder("PPGeoAreaListRequest#startApiRequest  statusCode:")
                        .append(resultMap.get("status_code")).toString();
                Logger.debug();
            }
        } catch (ParseException e) {
            new StringBuilder("ParseException").append(e.getMessage()).toString();
            Logger.error();
        } catch (JSONException e) {
            new StringBuilder("JSONException").append(e.getMessage()).toString();
            Logger.error();
        } catch (NullPointerException e) {
            new StringBuilder("NullPointerException").append(e.getMessage()).toString();
            Logger.error();
            // Unlike the parse and JSON cases above, this exception is reported as well as logged.
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        } catch (IOException e) {
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        } catch (Exception e) {
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        }
        // Apart from the early returns for status 204 and an unchanged list, true comes from a
        // successful storeGeoAreas.
        return success;
    }

    /**
     * ジオエリアリストを登録する
     *
     * @param resultMap HashMap
     * @return true:成功 false:失敗
     */
    private boolean storeGeoAreas(HashMap<String, String> resultMap) {
        boolean isSuccess = false;
        try {
            // tags arrives as JSON array text under its flattened key. Each entry adds an
            // id-to-name pair, and for a duplicate id the last name wins.
            String tagsJsonText = resultMap.get("tags");
            JSONArray tagsJson = new JSONArray(tagsJsonText);
            HashMap<String, String> tagDefs = new HashMap<>();
            for (int i = 0, size = tagsJson.length(); i < size; i++) {
                JSONObject tagJsonObj = tagsJson.getJSONObject(i);
                tagDefs.put(tagJsonObj.getString("id"), tagJsonObj.getString("name"));
            }
            // GeoArea,GeoAreaTag,GeoAreaLocationに情報をパースする
            List<GeoArea> geoAreas = parseGeoAreas(resultMap.get("data"), tagDefs);

            // DBの準備
            Context context = appContext;
            // Tables are cleared only if a readable provider exists and reports that its table
            // exists. Otherwise saving goes ahead without clearing.
            GeoAreaProvider storageProvider = DatabaseFactory.getReadableGeoAreaDao(context);
            if (null != storageProvider && storageProvider.tableExists(context)) {
                // If any clear fails, nothing is saved and the method returns false.
                if (!initDatabase()) {
                    return false;
                }
            }

            // Parsing finishes before any table is cleared, so a JSON error in the data leaves the
            // existing rows untouched.
            isSuccess = GeoAreaLocator.saveGeoAreas(appContext, geoAreas);
        } catch (JSONException e) {
        } catch (ParseException e) {
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }
        // Only the save assigns isSuccess, so any exception caught above leads to false.
        return isSuccess;
    }

    /**
     * 各DBの初期化
     *
     * @return true:成功 false:失敗
     */
    private boolean initDatabase() {
        // All three tables are cleared even after an earlier clear fails, and the result is false
        // if any clear failed. A missing provider instead returns false at once and leaves the
        // later tables uncleared.
        boolean isSuccess = true;

        Context context = appContext;
        if (null == context) {
            return false;
        }
        GeoAreaProvider geoAreaProvider = DatabaseFactory.getWritableGeoAreaDao(context);
        if (null == geoAreaProvider) {
            return false;
        }
        if (!geoAreaProvider.clearGeoAreas(context)) {
            isSuccess = false;
        }

        TagProvider tagProvider = DatabaseFactory.getWritableGeoAreaTagDao(context);
        if (null == tagProvider) {
            return false;
        }
        if (!tagProvider.clearTags(context)) {
            isSuccess = false;
        }

        RegionProvider regionProvider = DatabaseFactory.getWritableGeoAreaLocationDao(context);
        if (null == regionProvider) {
            return false;
        }
        if (!regionProvider.clearRegions(context)) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Builds GeoArea objects from the data array. Entries are skipped when the area id is 0 or not
     * a number, when the radius is not an integer, or when there are no tags. A missing required
     * key throws JSONException and aborts the whole list.
     */
    private List<GeoArea> parseGeoAreas(String geoAreaListJson, HashMap<String, String> tagDefs) throws JSONException {
        JSONArray jsonArray = new JSONArray(geoAreaListJson);

        List<GeoArea> geoAreaList = new ArrayList<GeoArea>();
        for (int i = 0, size = jsonArray.length(); i < size; i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            // This is read before the id check, so every entry needs geoarea_detail even if it is
            // skipped later.
            JSONObject areaDetail = jsonObj.getJSONObject("geoarea_detail");

            // エリアID抽出
            int areaId = parseIntOrZero(jsonObj.getString("geoarea_id"));
            // A literal "0" and an id that will not parse are both skipped; for example, "abc"
            // becomes 0.
            if (areaId == 0) {
                // エリアIDを抽出できないデータは登録対象にしない
                continue;
            }

            // 座標リスト抽出
            List<GeoAreaLocation> coordinateList = parseCoordinates(areaDetail, areaId);
            // parseCoordinates returns null only when the radius does not parse as an integer.
            if (coordinateList == null) {
                // 座標リストを抽出できないデータは登録対象にしない
                continue;
            }

            JSONArray tags = jsonObj.getJSONArray("geoarea_tags");
            if (tags.length() == 0) {
                // タグが無いデータは登録対象にしない
                continue;
            }
            GeoArea geoArea = new GeoArea();
            geoArea.locations = coordinateList;
            geoArea.tags = parseTags(areaId, tags, tagDefs);
            geoArea.areaId = areaId;
            geoArea.areaType = jsonObj.getInt("area_type");
            geoArea.name = jsonObj.getString("name");

            // shape_type が 2 の場合は外接矩形の座標を設定
            geoArea.shapeType = jsonObj.getInt("shape_type");
            // Only shape_type 2 reads the outline bounding box. For other shapes the corner fields
            // keep their default values.
            if (2 == geoArea.shapeType) {
                JSONObject topCoordinate = areaDetail.getJSONObject("outline_top_coordinate");

                JSONObject northEast = topCoordinate.getJSONObject("north_east");
                geoArea.northEastLat = ParseUtils.toDouble(northEast.getString("latitude"));
                geoArea.northEastLon = ParseUtils.toDouble(northEast.getString("longitude"));

                JSONObject southWest = topCoordinate.getJSONObject("south_west");
                geoArea.southWestLat = ParseUtils.toDouble(southWest.getString("latitude"));
                geoArea.southWestLon = ParseUtils.toDouble(southWest.getString("longitude"));
            }

            geoAreaList.add(geoArea);
        }

        return geoAreaList;
    }

    /**
     * Non-numeric text gives 0, which callers treat as invalid. A null argument also gives 0,
     * because Integer.parseInt throws NumberFormatException for null.
     */
    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private List<GeoAreaLocation> parseCoordinates(JSONObject areaDetail, int areaId) throws JSONException {
        // 範囲（半径）取得
        int radius = parseRadiusOrNegative(areaDetail.getString("radius"));
        // A radius given literally as -1 cannot be told apart from a parse failure, so it is
        // rejected as well.
        if (-1 == radius) {
            // 半径を取得できない場合は null
            return null;
        }

        // 座標値リスト抽出
        List<GeoAreaLocation> geoAreaLocationList = new ArrayList<GeoAreaLocation>();
        JSONArray coordinates = areaDetail.getJSONArray("coordinate_list");
        // An empty coordinate_list gives an empty list rather than null, so such an area is still
        // stored.
        for (int i = 0, size = coordinates.length(); i < size; i++) {
            JSONObject coordinate = coordinates.getJSONObject(i);
            GeoAreaLocation geoAreaLocation = new GeoAreaLocation();
            geoAreaLocation.areaId = areaId;
            geoAreaLocation.locationNum = coordinate.getInt("num");
            geoAreaLocation.latitude = ParseUtils.toDouble(coordinate.getString("latitude"));
            geoAreaLocation.longitude = ParseUtils.toDouble(coordinate.getString("longitude"));
            geoAreaLocation.radius = radius;

            geoAreaLocationList.add(geoAreaLocation);
        }

        return geoAreaLocationList;
    }

    /**
     * Returns -1 on failure; for example, "12.5" gives -1 because only whole numbers parse.
     */
    private static int parseRadiusOrNegative(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static List<GeoAreaTag> parseTags(int areaId, JSONArray tags, HashMap<String, String> tagDefs)
            throws JSONException {
        List<GeoAreaTag> geoAreaTagList = new ArrayList<GeoAreaTag>();
        for (int i = 0, size = tags.length(); i < size; i++) {
            GeoAreaTag geoAreaTag = new GeoAreaTag();
            geoAreaTag.areaId = areaId;
            // The cast needs each tag entry to be a string. A numeric id would throw
            // ClassCastException, which the generic catch in storeGeoAreas handles, so the save
            // fails.
            geoAreaTag.tagId = (String) tags.get(i);
            // A tag id missing from tagDefs gets a null name rather than being dropped.
            geoAreaTag.tagName = tagDefs.get(tags.get(i));
            geoAreaTagList.add(geoAreaTag);
        }

        return geoAreaTagList;
    }
}
