package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Keeps the time of the last daily aggregate. Its key is its own, so the start-time user
 * statistics (user_statistics_log_started) and the daily aggregate do not suppress each other.
 */
public final class AggregateTimeStore {

    private AggregateTimeStore() {
    }

    /**
     * Returns 0 when no aggregate has run yet.
     */
    public static long getLastAggregateTime(final Context context) {
        // This key is used only here, so the start-time statistics never read or overwrite it.
        return LogStore.getLogLong(context, "daily_aggregate_time");
    }

    /**
     * Stored as given; the caller chooses the time unit.
     */
    public static void saveLastAggregateTime(final Context context, final long value) {
        LogStore.setLogLong(context, "daily_aggregate_time", value);
    }
}
