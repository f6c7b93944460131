/*
 * Converts org.json values into flat string maps and arrays for the request parsers. flattenJson
 * merges nested objects into one map keyed by leaf name. flattenJsonAsStrings keeps each nested
 * object or array as JSON text under its parent key.
 */
package jp.evvetro.android.obfuscated.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utilities for flattening nested structures.
 */
public final class JsonUtils {

    /**
     * Nested keys lose their path, so a repeated leaf key overwrites the earlier value, in the
     * order the keys are iterated. Arrays are not descended into; getString returns their JSON
     * text, which is why GeoAreaRequest can parse tags and data again.
     */
    public static HashMap<String, String> flattenJson(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putAll(flattenJson((JSONObject) value));
            } else {
                map.put(key, jsonObject.getString(key));
            }
        }
        return map;
    }

    public static HashMap<String, String> flattenJsonAsStrings(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                map.put(key, value.toString());
            } else {
                map.put(key, jsonObject.getString(key));
            }
        }
        return map;
    }

    /**
     * Numbers and booleans come back as text; for example, [1,true] gives "1" and "true".
     */
    public static String[] toStringArray(JSONArray jsonArray) throws JSONException {
        String[] strings = new String[jsonArray.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = jsonArray.getString(i);
        }
        return strings;
    }
}
