/*
 * Fetches the user's area tag ids and member group ids from the API and caches the raw values in
 * preferences along with the fetch time. Calls made within five minutes of a successful fetch are
 * answered from that cache. fetchUserInfo sets the URL and lets buildInitPayload append a body and
 * header to the inherited lists. It then either rebuilds the result from the cached strings or
 * sends the request, parses the reply and stores it. The returned map holds whichever of the keys
 * home, work, other and member_group_id are present, each as a string array.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends BaseRequest {

    public UserInfoRequest(Context context) {
        super(context);
    }

    /**
     * Appends a JSON body with os, app, app_key and device uuid, indented by 4. Each call adds
     * another body and header to the shared lists. The Content-Type header is added even when
     * building the JSON fails, but in that case no body is added.
     */
    private void buildInitPayload() {
        JSONObject args = null;

        try {
            args = new JSONObject();
            args.put("os", "android");
            args.put("app", DeviceInfo.getAppPackageName(appContext));
            args.put("app_key", appKey);
            args.put("uuid", CredentialStore.getInstance(appContext).getDeviceId());
            String body = args.toString(4);
            requestBodies.add(body);
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.d();
        }

        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));
    }

    /**
     * Returns null when the status is not 2000 or an exception occurs before the map is created.
     * If JSON parsing fails partway, the map filled so far is returned.
     */
    public HashMap<String, String[]> fetchUserInfo() {
        if (appKey != null) {
            url = UrlSigner.buildApiUrl("getuserinfo");
        }

        // The payload is built before the cache check, so it is built even when the cache answers
        // the call.
        buildInitPayload();

        HashMap<String, String[]> retMap = null;
        HashMap<String, String> result = new HashMap<>();

        try {
            String userInfoLastGet = PrefsHelper.getString(
                    appContext, "pref_user_info_data", "last_user_info_get_time");
            if (!TextUtils.isEmpty(userInfoLastGet)) {
                long prevTime = 0;
                try {
                    // An unparseable stored time leaves prevTime at 0; elapsed then equals the
                    // current epoch milliseconds, far above five minutes, so the request goes out.
                    prevTime = Long.parseLong(userInfoLastGet);
                } catch (NumberFormatException ignored) {
                }

                long elapsed = System.currentTimeMillis() - prevTime;
                // less than 5 minutes
                if (elapsed < 1000 * 60 * 5 && elapsed > 0) {
                    retMap = new HashMap<>();
                    String poiInfo = PrefsHelper.getString(
                            appContext, "pref_user_info_data", "poi_geoareatag_id");
                    // A null cached string leaves its keys out of the returned map.
                    if (null != poiInfo) {
                        JSONObject eachJson = new JSONObject(poiInfo);

                        if (!eachJson.isNull("home")) {
                            retMap.put("home",
                                    JsonUtils.toStringArray(eachJson.getJSONArray("home")));
                        }
                        if (!eachJson.isNull("work")) {
                            retMap.put("work",
                                    JsonUtils.toStringArray(eachJson.getJSONArray("work")));
                        }
                        if (!eachJson.isNull("other")) {
                            retMap.put("other",
                                    JsonUtils.toStringArray(eachJson.getJSONArray("other")));
                        }
                    }

                    String memberGroup = PrefsHelper.getString(
                            appContext, "pref_user_info_data", "member_group_id");
                    if (null != memberGroup) {
                        JSONArray eachJson = new JSONArray(memberGroup);
                        retMap.put("member_group_id", JsonUtils.toStringArray(eachJson));
                    }

                    return retMap;
                }
            }

            String responseBody = apiClient.requestWithURL(null, requestBodies, url, null, null);
            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                // Nested objects and arrays come back as JSON text, which is why the values are
                // parsed again below.
                result = JsonUtils.flattenJsonAsStrings(json);
            }

            int status = 0;
            if (!TextUtils.isEmpty(result.get("status_code"))) {
                String statusCode = result.get("status_code");
                try {
                    status = Integer.parseInt(statusCode);
                } catch (NumberFormatException e) {
                    status = 0;
                }
            }

            if (2000 == status) {
                retMap = new HashMap<>();

                if (null != result.get("poi_geoareatag_id")) {
                    JSONObject eachJson = new JSONObject(result.get("poi_geoareatag_id"));

                    if (!eachJson.isNull("home")) {
                        retMap.put("home",
                                JsonUtils.toStringArray(eachJson.getJSONArray("home")));
                    }
                    if (!eachJson.isNull("work")) {
                        retMap.put("work",
                                JsonUtils.toStringArray(eachJson.getJSONArray("work")));
                    }
                    if (!eachJson.isNull("other")) {
                        retMap.put("other",
                                JsonUtils.toStringArray(eachJson.getJSONArray("other")));
                    }
                }

                if (null != result.get("member_group_id")) {
                    JSONArray eachJson = new JSONArray(result.get("member_group_id"));

                    retMap.put("member_group_id", JsonUtils.toStringArray(eachJson));
                }

                // The raw strings are stored as received, so the cached path can parse them the
                // same way. The fetch time is written only on status 2000, so a failed call does
                // not start a five-minute window.
                PrefsHelper.putString(
                        appContext, "pref_user_info_data", "poi_geoareatag_id",
                        result.get("poi_geoareatag_id"));
                PrefsHelper.putString(
                        appContext, "pref_user_info_data", "member_group_id",
                        result.get("member_group_id"));
                PrefsHelper.putString(
                        appContext, "pref_user_info_data", "last_user_info_get_time",
                        Long.toString(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            // NOP
        } catch (Exception e) {
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        }

        return retMap;
    }
}
