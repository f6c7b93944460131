/*
 * Keeps notification counters and per-provider last-notified dates in the "pp_notification_data"
 * preferences file. Per-provider counts are stored under the provider key itself, while dates are
 * stored under "last_noticed_date_" plus that key. Every method returns early on a null context or
 * provider key.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Notification preference store.
 */
public final class NotificationStore {

    private NotificationStore() {
    }

    /**
     * A negative value is ignored, leaving the stored count as it was.
     */
    public static void setNoticedCountDaily(final Context context, final int value) {
        if (null == context || 0 > value) {
            return;
        }
        PrefsHelper.putInt(context, "pp_notification_data", "noticed_count_daily", value);
    }

    /**
     * Writes 0 rather than removing the key, so getNoticedCount returns 0 for both a cleared and a
     * never-set provider.
     */
    public static void clearNoticedCount(final Context context, final String providerKey) {
        if (null == context || null == providerKey) {
            return;
        }
        PrefsHelper.putInt(context, "pp_notification_data", providerKey, 0);
    }

    /**
     * Returns 0 for a null argument or an unset key, because PrefsHelper.getInt falls back to the
     * given default.
     */
    public static int getNoticedCount(final Context context, final String providerKey) {
        if (null == context || null == providerKey) {
            return 0;
        }
        return PrefsHelper.getInt(context, "pp_notification_data", providerKey, 0);
    }

    public static void setDatabaseErrorCount(final Context context, final int value) {
        if (null == context || 0 > value) {
            return;
        }
        PrefsHelper.putInt(context, "pp_notification_data", "database_error_count", value);
    }

    public static void setLastNoticedDate(Context context, String providerKey, String lastNoticedDate) {
        if (null == context || null == providerKey) {
            return;
        }
        // The date string is stored exactly as passed, in whatever format the caller uses.
        PrefsHelper.putString(context, "pp_notification_data", "last_noticed_date_" + providerKey, lastNoticedDate);
    }

    public static String getLastNoticedDate(Context context, String providerKey) {
        if (null == context || null == providerKey) {
            return null;
        }
        return PrefsHelper.getString(context, "pp_notification_data", "last_noticed_date_" + providerKey);
    }

}
