/*
 * Keeps an alarm history in the "pp_alarm" preferences file as one string. Each call reads the
 * stored list, adds one underscore-joined record after a "|" separator, and writes the whole
 * string back.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.text.TextUtils;

/**
 * Alarm log storage.
 */
public final class AlarmLogStore {

    private AlarmLogStore() {
    }

    /**
     * Each record is currentTimeMillis_now_region_alartTime, and a null region is written as ALL.
     * For example, now 1600, region null and alartTime 50 give "<millis>_1600_ALL_50". The list is
     * never trimmed.
     */
    public static void appendAlarmLog(final Context context, final long now, final String region, final long alartTime) {
        StringBuilder sb = new StringBuilder();

        final String preAlarm = PrefsHelper.getString(context, "pp_alarm", "pp_send_log_alarm_list");
        if (!TextUtils.isEmpty(preAlarm)) {
            sb.append(preAlarm);
            sb.append("|");
        }
        sb.append(System.currentTimeMillis());
        sb.append("_");
        sb.append(now);
        sb.append("_");
        sb.append(region != null ? region : "ALL");
        sb.append("_");
        sb.append(alartTime);

        PrefsHelper.putString(context, "pp_alarm", "pp_send_log_alarm_list", sb.toString());
    }
}
