/*
 * Reads app configuration values from the "pp_app_config" preferences file. The long, int and
 * detect-limit values go through PrefsHelper. The polygon flag reads SharedPreferences directly so
 * it can default to true.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * App configuration preferences.
 */
public final class AppConfigStore {

    private AppConfigStore() {
    }

    public static long getAlarmDateTime(final Context context) {
        return PrefsHelper.getLong(context, "pp_app_config", "pp_config_alarm_date_time");
    }

    /**
     * @return the stored flag; true if it is not set
     */
    public static boolean isGeoareaPolygonEnabled(final Context context) {
        // PrefsHelper.getBoolean defaults to false, but this path returns true both when the key
        // is absent and when context is null. The two constant names always pass the emptiness
        // checks.
        final String preferenceName = "pp_app_config";
        final String key = "pp_geoarea_polygon_enable";

        boolean enableFlag = true;
        if (null != context && !TextUtils.isEmpty(preferenceName) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            enableFlag = pref.getBoolean(key, true);
        }
        return enableFlag;
    }

    /**
     * Gives false when the key was never written or context is null.
     */
    public static boolean isGeoareaDetectLimitEnabled(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_app_config", "pp_geoarea_detect_limit_enable");
    }

    /**
     * Gives 0 when unset or when context is null.
     */
    public static int getGeoareaDetectCount(final Context context) {
        return PrefsHelper.getInt(context, "pp_app_config", "pp_geoarea_detect_count", 0);
    }

}
