package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.session.BeaconSession;
import jp.evvetro.android.obfuscated.session.BeaconSessionInfo;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ビーコンセッションファイルの読み込みと解析。
 * pp_session.txt holds one JSON line per beacon session and pp_t_session.txt one per tag session,
 * with the keys written by BeaconVisitBase.
 */
abstract class SessionStore {

    /**
     * Both session files live in the same folder, /files/ppsdk2/session/.
     */
    static List<String> loadSessionLines(Context context) {
        return FileUtils.readLines("pp_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"));
    }

    static List<String> loadTagSessionLines(Context context) {
        return FileUtils.readLines("pp_t_session.txt",
                FileUtils.getAppDataPath(context, "/files/ppsdk2/session/"));
    }

    /**
     * Returns null for a null, empty or non-JSON line. The line is kept without its terminator, as
     * FileUtils.removeLinesContaining compares it with the lines it reads.
     */
    static BeaconSessionInfo parseBeaconSession(String line) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(line);
            // optString gives "" for a missing key, so a line without a field yields an empty
            // string, not null.
            return new BeaconSessionInfo(json.optString("beacon_id"),
                    json.optString("beacon_session_id"),
                    json.optString("beacon_start_time"),
                    json.optString("beacon_last_update_time"),
                    line.trim());
        } catch (JSONException e) {
            Logger.d();
            return null;
        }
    }

    /**
     * Returns null only for a null line; a line that does not parse gives empty fields.
     */
    static BeaconSession parseBeaconTagSession(String line) {
        if (line == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(line);
        } catch (JSONException e) {
            Logger.d();
            // An unparsable line becomes an empty object, so the caller still gets a session, with
            // all fields empty.
            json = new JSONObject();
        }
        return new BeaconSession(json.optString("beacon_tag_id"),
                json.optString("session_beacon_ids"),
                json.optString("beacon_tag_session_id"),
                json.optString("beacon_tag_start_time"));
    }

    /**
     * Splits an iBeacon ID into uuid, major and minor. Returns null for any other key, such as a
     * PP beacon's product number.
     */
    static String[] splitKey(String key) {
        if (key == null) {
            return null;
        }
        String[] parts = key.split("_");
        // For example, "uuid_1_2" gives three parts. String.split drops trailing empty parts, so
        // "a_b_c_" also gives three.
        return 3 == parts.length ? parts : null;
    }

    /**
     * Returns the first session line whose beacon_id equals beaconId, or null.
     */
    static String findSessionContaining(List<String> sessionLines, String beaconId) {
        // Lines that do not parse are skipped.
        for (String line : sessionLines) {
            BeaconSessionInfo info = parseBeaconSession(line);
            // The comparison is exact, so ..._1_2 never matches ..._1_20.
            if (info != null && info.getKey().equals(beaconId)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Returns the first tag session line whose beacon_tag_id equals tagId, or null.
     */
    static String findBeaconTagSession(List<String> sessionLines, String tagId) {
        for (String line : sessionLines) {
            // The result is never null for a non-null line, so the list must not contain null
            // lines.
            if (parseBeaconTagSession(line).getTagId().equals(tagId)) {
                return line;
            }
        }
        return null;
    }
}
