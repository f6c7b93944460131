/*
 * Persists log counters, location histories and a send-size history in the "pp_logs_data"
 * preferences file. Scalar values are longs stored through PrefsHelper under caller-supplied or
 * fixed keys. Each history is a single string rewritten whole on every append: a JSON array in
 * appendDetailLocation, and a "|"-separated list in appendSendLogSize. Readers return the raw
 * string, or null when nothing is stored.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log data preference store.
 */
public final class LogStore {

    private LogStore() {
    }

    public static void setUserStatisticsLogStarted(final Context context, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", "user_statistics_log_started", value);
    }

    public static long getUserStatisticsLogStarted(final Context context) {
        return PrefsHelper.getLong(context, "pp_logs_data", "user_statistics_log_started");
    }

    /**
     * setLogLong, setLogLong2, setLogLong3, setListDate and setLastModified all write a long to
     * the same file in the same way. Passing the same key through any of them overwrites one
     * shared value.
     */
    public static void setLogLong(final Context context, final String key, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", key, value);
    }

    public static void setLogLong2(final Context context, final String key, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", key, value);
    }

    public static void setLogLong3(final Context context, final String key, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", key, value);
    }

    /**
     * Same as PrefsHelper.getLong on "pp_logs_data".
     */
    public static long getLogLong(final Context context, final String key) {
        // Returns 0 when context is null, key is empty, or the key is absent, matching
        // PrefsHelper.getLong.
        final String preferenceName = "pp_logs_data";

        long retValue = 0;
        if (null != context && !TextUtils.isEmpty(preferenceName) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            retValue = pref.getLong(key, 0);
        }
        return retValue;
    }

    public static void setListDate(final Context context, final String key, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", key, value);
    }

    public static void setLastModified(final Context context, final String key, final long value) {
        PrefsHelper.putLong(context, "pp_logs_data", key, value);
    }

    // Location history

    public static String getLocationHistory(final Context context) {
        return PrefsHelper.getString(context, "pp_logs_data", "location_history_key");
    }

    /**
     * appendDetailLocation writes under detail_to_be_location_history_key, which differs from the
     * keys read by this getter and the other two history getters in this class.
     */
    public static String getDetailLocationHistory(final Context context) {
        return PrefsHelper.getString(context, "pp_logs_data", "detail_location_history_key");
    }

    /**
     * Adds one JSON object per fix to the array stored under detail_to_be_location_history_key,
     * starting a new array when nothing is stored. If the stored text is not a JSON array, a
     * JSONException is printed and the stored value is left unchanged. location must be non-null.
     */
    public static void appendDetailLocation(final Context context, final Location location, final List<ScanResult> wifiResults) {
        String preString = PrefsHelper.getString(context, "pp_logs_data", "detail_to_be_location_history_key");

        try {
            JSONArray previousArray;
            if (!TextUtils.isEmpty(preString)) {
                previousArray = new JSONArray(preString);
            } else {
                previousArray = new JSONArray();
            }

            // The float accuracy is round-tripped through its decimal string so the double matches
            // the printed text. For example, 12.3f becomes 12.3 instead of the widened
            // 12.300000190734863. If parsing fails, the widened value is kept.
            final double locationAccuracy;
            {
                double locationAccuracyDouble = location.getAccuracy();
                try {
                    locationAccuracyDouble = Double.parseDouble(String.valueOf(location.getAccuracy()));
                } catch (Exception ignored) {
                }
                locationAccuracy = locationAccuracyDouble;
            }

            final JSONObject locationObject = new JSONObject();
            locationObject.put("lat", location.getLatitude());
            locationObject.put("lon", location.getLongitude());
            locationObject.put("hor_ac", locationAccuracy);
            // getTime is in milliseconds and integer division truncates to whole seconds, so
            // 1234567 ms becomes 1234.
            locationObject.put("time", location.getTime() / 1000);
            locationObject.put("spd", location.getSpeed());
            locationObject.put("alt", location.getAltitude());
            locationObject.put("course", location.getBearing());

            final JSONArray wifiArray = new JSONArray();
            if (wifiResults != null && 0 < wifiResults.size()) {
                for (ScanResult result : wifiResults) {
                    // Keeps only access points whose level is above -85: -84 is kept and -85 is
                    // dropped. The "wifi" key is still written, as an empty array, when the list
                    // is null, empty or has no strong enough entry.
                    if (-85 < result.level) {
                        JSONObject wifiObject = new JSONObject();
                        wifiObject.put("bssid", result.BSSID);
                        wifiObject.put("ssid",  result.SSID);
                        wifiObject.put("level", result.level);
                        wifiArray.put(wifiObject);
                    }
                }
            }
            locationObject.put("wifi", wifiArray);
            previousArray.put(locationObject);

            PrefsHelper.putString(context, "pp_logs_data", "detail_to_be_location_history_key", previousArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static String getToBeLocationHistory(final Context context) {
        return PrefsHelper.getString(context, "pp_logs_data", "to_be_location_history_key");
    }

    // Send log size history

    public static void appendSendLogSize(final Context context, final int beforeJson, final int afterJson, final String region, final boolean isSentOnTimeError) {
        final StringBuilder builder = new StringBuilder();

        final String preSendLogSizeHistory = PrefsHelper.getString(context, "pp_logs_data", "send_log_size_history_key");
        if (!TextUtils.isEmpty(preSendLogSizeHistory)) {
            builder.append(preSendLogSizeHistory);
            builder.append("|");
        }
        builder.append(beforeJson);
        builder.append("_");
        builder.append(afterJson);
        builder.append("_");
        builder.append(System.currentTimeMillis());
        builder.append("_");

        if (null == region) {
            builder.append("全送信");
        } else {
            builder.append("即時:").append(region);
        }

        if (isSentOnTimeError) {
            builder.append("(失敗)");
        }

        PrefsHelper.putString(context, "pp_logs_data", "send_log_size_history_key", builder.toString());
    }

}
