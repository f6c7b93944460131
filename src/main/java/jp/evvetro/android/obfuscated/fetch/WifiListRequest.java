/*
 * Downloads the wifi list file, signed with stored credentials unless the app's metadata turns
 * signing off, and replaces the locally cached wifi locations and their tags. syncWifiList sends
 * the request and parses the status. On status 2000 it passes the flattened reply to saveWifiList,
 * unless the list's created date matches the one in preferences, and records the new date after a
 * successful save. saveWifiList builds LocationEntry records with optional tags and then clears
 * and refills LocalCache.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.dbaccess.LocalCache;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.model.StringRecord;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiListRequest extends BaseRequest {

    public WifiListRequest(Context context) {
        super(context);
    }

    /**
     * Returns true when the list was saved, was unchanged, or the reply had status 204. Returns
     * false when the credential refresh fails, on any other status, or when an exception is
     * caught.
     */
    public boolean syncWifiList() {
        boolean successFlag = false;

        if (!AppMetaData.isS3AuthDisuseFlag(appContext)) {
            // isCredentialValid is true while the credentials are still usable; otherwise they are
            // refreshed first, and a failed refresh aborts the sync.
            if (!isCredentialValid() && !new TokenRequest(appContext).requestCredentials()) {
                return false;
            }
            addSignedHeaders("wifi", "wifi_list.json.gz", true);
        }

        if (appKey != null) {
            url = UrlSigner.buildS3Url(
                    appKey,
                    "wifi",
                    "wifi_list.json.gz",
                    uuid);
        }

        HashMap<String, String> result = new HashMap<>();
        try {
            String responseBody = "";
            try {
                // A failed request is reported and leaves the body empty, so the status stays 0
                // and the result is false.
                responseBody = apiClient.requestWithURL(headers, null, url, "wifi_list_last_modified", headHeaders);
            } catch (IOException e) {
                ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
            }

            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                result = JsonUtils.flattenJson(json);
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
                // An equal created date means the list is unchanged, so the method returns true
                // without rewriting the cache.
                if (PrefsHelper.getLong(
                        appContext, "pp_logs_data", "wifi_list_created_date")
                        == DateUtils.parseMillis(
                        result.get("created"),
                        "yyyy-MM-dd HH:mm:ss")) {
                    return true;
                }

                successFlag = saveWifiList(result);

                // The date is stored only after a successful save, so a failed save is retried on
                // the next sync.
                if (successFlag) {
                    LogStore.setListDate(
                            appContext,
                            "wifi_list_created_date",
                            DateUtils.parseMillis(
                                    result.get("created"),
                                    "yyyy-MM-dd HH:mm:ss"));
                }
            } else if (204 == status) {
                successFlag = true;
            }
        } catch (ParseException e) {
            Logger.d();
        } catch (JSONException e) {
            Logger.d();
        } catch (NullPointerException e) {
            Logger.d();
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        } catch (Exception e) {
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        }

        return successFlag;
    }

    /**
     * Parses the flattened reply and replaces the cached wifi locations. Coordinates and
     * visibility are stored as the strings received. Any exception, including a missing field,
     * gives false; since clearing happens after parsing, the old cache is then left intact.
     */
    private static boolean saveWifiList(HashMap<String, String> flatMap) {
        boolean resultStatus = false;

        try {
            ArrayList<LocationEntry> dataArray = new ArrayList<>();

            JSONArray array = new JSONArray(flatMap.get("data"));
            // A missing "tags" entry is treated as an empty tag list, so wifi tags then get null
            // names.
            JSONArray tags = new JSONArray();
            if (flatMap.get("tags") != null) {
                tags = new JSONArray(flatMap.get("tags"));
            }

            HashMap<String, String> tagMap = new HashMap<>();
            for (int i = 0; i < tags.length(); ++i) {
                JSONObject tagInfo = tags.getJSONObject(i);
                tagMap.put(tagInfo.getString("id"), tagInfo.getString("name"));
            }

            for (int i = 0; i < array.length(); ++i) {
                JSONObject wifiObj = array.getJSONObject(i);

                ArrayList<StringRecord> tagInfoArray = new ArrayList<>();
                // A null or absent wifi_tags gives the entry an empty tag list.
                if (!wifiObj.isNull("wifi_tags")) {
                    JSONArray tagArray = new JSONArray(wifiObj.getString("wifi_tags"));

                    for (int k = 0; k < tagArray.length(); ++k) {
                        StringRecord tagItem = new StringRecord();
                        // Each tag record keys on the wifi id, holds the tag id as its value and
                        // the tag name (null if unknown) as its type.
                        tagItem.key = wifiObj.getString("id");
                        tagItem.value = (String) tagArray.get(k);
                        tagItem.type = tagMap.get(tagArray.get(k));
                        tagInfoArray.add(tagItem);
                    }
                }

                LocationEntry entry = new LocationEntry();
                entry.wifiId = wifiObj.getString("id");
                entry.wifiUuid = wifiObj.getString("wifi_uuid");
                entry.bssid = wifiObj.getString("bssid");
                entry.wifiName = wifiObj.getString("name");
                entry.latitude = wifiObj.getString("latitude");
                entry.longitude = wifiObj.getString("longitude");
                entry.visibility = wifiObj.getString("visibility");
                entry.tags = tagInfoArray;

                dataArray.add(entry);
            }

            // The old locations and tags are cleared only when data exists. If either clear fails,
            // the method returns false without inserting.
            if (LocalCache.hasData(appContext)) {
                if (!LocalCache.clearLocations(appContext)
                        || !LocalCache.clearTags(appContext)) {
                    return false;
                }
            }

            // The insert result becomes the return value; no last-modified markers are changed
            // here.
            resultStatus = LocalCache.insertLocations(appContext, dataArray);
        } catch (Exception e) {
            // NOP
        }

        return resultStatus;
    }
}
