/*
 * Downloads the beacon list file and replaces the locally stored beacons and their tags with its
 * contents. Unless the app's metadata turns signing off, the request is signed with stored
 * credentials. syncBeaconList builds headers and the URL on fields inherited from BaseRequest,
 * sends the request and flattens the JSON reply. On status 2000 it hands the flattened map to
 * saveBeaconList, unless the list's created date equals the one kept in preferences.
 * saveBeaconList parses the data and tags arrays into BeaconData records, clears the old rows,
 * writes the new ones and then updates the stored last-modified markers.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconListRequest extends BaseRequest {

    public BeaconListRequest(final Context context) {
        super(context);
    }

    /**
     * Returns true when the list was saved, was unchanged, or the reply had status 204. Returns
     * false when the credential refresh fails, when the status is anything else, or when an
     * exception is caught.
     */
    public boolean syncBeaconList() {
        boolean successFlag = false;

        if (!AppMetaData.isS3AuthDisuseFlag(appContext)) {
            // isCredentialValid is true while the credentials are still usable; otherwise they are
            // refreshed first, and a failed refresh aborts the sync.
            if (!isCredentialValid() && !new TokenRequest(appContext).requestCredentials()) {
                return false;
            }
            // Signed headers are added only in signing mode, and they must be in place before the
            // request below is sent.
            addSignedHeaders("beacon", "beacon_list.json.gz", true);
        }

        // With a null appKey the url keeps the value BaseRequest gave it.
        if (appKey != null) {
            url = UrlSigner.buildS3Url(
                    appKey,
                    "beacon",
                    "beacon_list.json.gz",
                    uuid);
        }

        HashMap<String, String> result = new HashMap<>();
        try {
            // Starts empty, so after an IOException is reported the map stays empty, the status
            // stays 0 and the method returns false.
            String responseBody = "";
            try {
                responseBody = apiClient.requestWithURL(headers, null, url, "beacon_list_last_modified", headHeaders);
            } catch (IOException e) {
                ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
            }

            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                result = JsonUtils.flattenJson(json);
            }

            // A status of 0 stands for a missing or non-numeric status_code; it matches neither
            // branch below, so the result is false.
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
                // If the stored created date equals the parsed "created" value, the list has not
                // changed, so the method returns true without touching the database.
                if (PrefsHelper.getLong(
                        appContext, "pp_logs_data", "beacon_list_created_date")
                        == DateUtils.parseMillis(
                        result.get("created"),
                        "yyyy-MM-dd HH:mm:ss")) {
                    return true;
                }

                successFlag = saveBeaconList(result);

                // The created date is recorded only after a successful save, so a failed save is
                // retried on the next sync instead of being skipped as unchanged.
                if (successFlag) {
                    LogStore.setListDate(
                            appContext,
                            "beacon_list_created_date",
                            DateUtils.parseMillis(
                                    result.get("created"),
                                    "yyyy-MM-dd HH:mm:ss"));
                }
            } else if (204 == status) {
                successFlag = true;
            }
        } catch (ParseException e) {
            // Parse and JSON failures end the sync with false; only the null-pointer and general
            // cases are passed to ErrorReporter.
            e.getMessage();
            Logger.d();
        } catch (JSONException e) {
            new StringBuilder("JSONException").append(e.getMessage()).toString();
            Logger.d();
        } catch (NullPointerException e) {
            new StringBuilder("NullPointerException").append(e.getMessage()).toString();
            Logger.d();
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        } catch (Exception e) {
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        }

        return successFlag;
    }

    /**
     * Reads the "data" and "tags" entries of the flattened map, which hold JSON array text, and
     * replaces the stored beacon set. Returns true only when the new rows are saved.
     */
    private static boolean saveBeaconList(HashMap<String, String> flatMap) {
        boolean resultStatus = false;

        try {
            ArrayList<BeaconData> beaconDataArray = new ArrayList<>();

            JSONArray array = new JSONArray(flatMap.get("data"));
            JSONArray tags = new JSONArray(flatMap.get("tags"));

            // Maps each tag id to its name so the tag ids listed on each beacon can be given
            // names.
            HashMap<String, String> tagMap = new HashMap<>();
            for (int i = 0; i < tags.length(); ++i) {
                JSONObject tagInfo = tags.getJSONObject(i);
                tagMap.put(tagInfo.getString("id"), tagInfo.getString("name"));
            }

            for (int i = 0; i < array.length(); ++i) {
                JSONObject beaconObj = array.getJSONObject(i);
                // beacon_tags holds a JSON array as text, so it is parsed again here.
                JSONArray beaconTagArray = new JSONArray(beaconObj.getString("beacon_tags"));

                int major;
                int minor;
                final String beaconName = beaconObj.getString("name");
                final String beaconUuid = beaconObj.getString("beacon_uuid");
                // A beacon whose major or minor is not an integer is skipped and the rest are
                // still saved. A missing key, by contrast, throws JSONException and aborts the
                // whole save with false.
                try {
                    major = Integer.parseInt(beaconObj.getString("beacon_major"));
                    minor = Integer.parseInt(beaconObj.getString("beacon_minor"));
                } catch (NumberFormatException nfe) {
                    continue;
                }
                String property = beaconObj.getString("property");
                // The id links each tag row to its beacon; for example, uuid "ABC" with major 1
                // and minor 2 gives "ABC_1_2".
                String beaconId = beaconUuid + "_" + major + "_" + minor;

                ArrayList<BeaconTag> beaconTagArrayList = new ArrayList<>();

                for (int k = 0; k < beaconTagArray.length(); ++k) {
                    BeaconTag beaconTag = new BeaconTag();
                    beaconTag.beaconDataId = beaconId;
                    beaconTag.tagId = (String) beaconTagArray.get(k);
                    // A tag id that is absent from the tags array gets a null name.
                    beaconTag.tagName = tagMap.get(beaconTagArray.get(k));
                    // The same kind value is passed to deleteBeaconTags below, so only tags of
                    // this kind are cleared on replacement.
                    beaconTag.kind = "i";
                    beaconTagArrayList.add(beaconTag);
                }

                BeaconData entry = new BeaconData();
                entry.beaconUuid = beaconUuid;
                entry.beaconName = beaconName;
                entry.major = major;
                entry.minor = minor;
                entry.latitude = ParseUtils.toDouble(beaconObj.getString("latitude"));
                entry.longitude = ParseUtils.toDouble(beaconObj.getString("longitude"));
                entry.beaconProperty = property;
                entry.tags = beaconTagArrayList;

                beaconDataArray.add(entry);
            }

            // Old rows are deleted only after the whole list has parsed, so a parse error leaves
            // the stored list intact. If either delete fails, nothing is written and the method
            // returns false.
            if (BeaconDbAccess.hasBeaconData(appContext)) {
                if (!BeaconDbAccess.deleteAllBeaconData(appContext)
                        || !BeaconDbAccess.deleteBeaconTags(appContext, "i")) {
                    return false;
                }
            }

            resultStatus = BeaconDbAccess.saveBeaconData(appContext, beaconDataArray);

            // On success the DB save date takes the current last-modified value. On failure,
            // last-modified is set back to the previous save's value so that it describes what is
            // actually stored.
            if (resultStatus) {
                LogStore.setLastModified(
                        appContext, "beacon_list_db_save_date",
                        PrefsHelper.getLong(
                                appContext, "pp_logs_data",
                                "beacon_list_last_modified"));
            } else {
                // restore the last-modified marker from the last successful save
                LogStore.setLastModified(
                        appContext, "beacon_list_last_modified",
                        PrefsHelper.getLong(
                                appContext, "pp_logs_data",
                                "beacon_list_db_save_date"));
            }
        } catch (JSONException e) {
            // NOP
        } catch (Exception e) {
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        }

        return resultStatus;
    }
}
