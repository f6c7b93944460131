/*
 * Reads every entry of the private SharedPreferences file "pp_user_segments" into a new
 * String-to-String map, returning an empty map for a null context.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class UserSegmentReader {
  /**
   * Each call builds a fresh HashMap, so edits the caller makes to it do not reach the preferences
   * file.
   */
  public static HashMap<String, String> getUserSegments(Context context) {
    String prefsName = "pp_user_segments";
    HashMap<String, String> segments = new HashMap<>();
    if ((context == null) || (TextUtils.isEmpty(prefsName))) {
      return segments;
    }
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    Iterator<? extends Map.Entry<String, ?>> iterator = preferences.getAll().entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<?, ?> entry = iterator.next();
      // Each value is cast to String, so any non-String entry in the file makes this method throw
      // ClassCastException.
      segments.put((String) entry.getKey(), (String) entry.getValue());
    }
    return segments;
  }
}
