/*
 * Provides small conversions: a string map to a JSON object string, a string to a double with 0 on
 * failure, and a guarded regular-expression split.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON and string parsing utilities.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /**
     * A null or empty map gives null. Entries with an empty key or value are skipped, so a map
     * holding only such entries yields "{}".
     */
    public static String toJsonString(final Map<String, String> map) {
        if (null == map || 0 == map.size()) {
            return null;
        }

        final JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                try {
                    obj.put(key, value);
                } catch (JSONException e) {
                    Logger.d();
                }
            }
        }
        return obj.toString();
    }

    /**
     * Empty, null or unparseable input gives 0. For example, "1.5" gives 1.5 and "abc" gives 0.
     */
    public static double toDouble(final String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        } else {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * The delimiter is a regular expression, so splitting on a dot needs "\\.". Returns null when
     * either argument is empty. String.split drops trailing empty strings, so "a,b,," split on ","
     * gives ["a", "b"].
     */
    public static String[] splitString(final String target, final String delimiterRegularExpression) {
        String[] array = null;

        if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(delimiterRegularExpression)) {
            array = target.split(delimiterRegularExpression);

            if (0 == target.length()) {
                array = null;
            }
        }

        return array;
    }

}
