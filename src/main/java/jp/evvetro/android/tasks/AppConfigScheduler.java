/*
 * Drives the once-a-day app config fetch with an AlarmManager alarm and keeps the daily geo area
 * detection count that the fetch resets. scheduleDailyConfigAlarm is the path that fetches: when
 * the stored alarm time is unset or due, it requests the config, zeroes the count and stores now
 * plus one day before arming the alarm. scheduleConfigAlarmNow only re-arms at the stored time,
 * and the two count methods read and bump the count against the limit.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.fetch.ConfigRequest;
import jp.evvetro.android.obfuscated.prefs.AppConfigStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;

/**
 * アプリ設定を1日1回取得するアラームと、ジオエリアの1日の検知数を管理する。
 * 次回のアラーム時刻と検知数はpp_app_configに保存する。
 */
public final class AppConfigScheduler {

    private static AppConfigScheduler instance;

    private Context context;

    private AppConfigScheduler(Context context) {
        this.context = context;
    }

    /**
     * シングルトンインスタンスを取得
     * @param context コンテキスト
     * @return instance
     */
    public static synchronized AppConfigScheduler getInstance(Context context) {
        // Keeps the application context, not the caller's, and each later call swaps it in again,
        // so the singleton never holds an Activity.
        if (instance == null) {
            instance = new AppConfigScheduler(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * 保存されたアラーム時刻を過ぎていれば(未設定を含む)アプリ設定を取得し、
     * ジオエリア検知数をリセットして24時間後にアラームを設定する。
     * 時刻前であればアラームを再設定するのみ。
     */
    public final synchronized void scheduleDailyConfigAlarm() {
        long alarmTime = AppConfigStore.getAlarmDateTime(context);
        long now = System.currentTimeMillis();
        // An alarm time equal to now counts as due: with a stored 1000 and now 1000 the config is
        // fetched and 1000 + 86,400,000 is stored.
        if (alarmTime == 0L || alarmTime <= now) {
            new ConfigRequest(context).fetchAppConfig();
            PrefsHelper.putInt(context, "pp_app_config", "pp_geoarea_detect_count", 0);
            alarmTime = now + AlarmManager.INTERVAL_DAY;
            PrefsHelper.putLong(context, "pp_app_config", "pp_config_alarm_date_time", alarmTime);
        }
        setAlarm(alarmTime);
    }

    /**
     * 端末再起動やアプリ更新でアラームが消えた場合に、保存された時刻で再設定する。
     * 時刻が未設定または過ぎていれば即時に設定する。
     */
    public final void scheduleConfigAlarmNow() {
        long alarmTime = AppConfigStore.getAlarmDateTime(context);
        long now = System.currentTimeMillis();
        // Unlike scheduleDailyConfigAlarm, a time equal to now is left as is; this path never
        // fetches or resets the count.
        if (alarmTime == 0L || alarmTime < now) {
            alarmTime = now;
        }
        setAlarm(alarmTime);
    }

    /**
     * @return 検知数制限が有効で、1日の検知数が制限数に達している場合 true
     */
    public final boolean isGeoAreaDetectLimitReached() {
        // With no stored limit the default 0 makes any count, even 0, reach it, so an enabled
        // limit with no value blocks every detection.
        return AppConfigStore.isGeoareaDetectLimitEnabled(context)
                && AppConfigStore.getGeoareaDetectCount(context)
                >= PrefsHelper.getInt(context, "pp_app_config", "pp_geoarea_detect_limit", 0);
    }

    /**
     * The read and the write happen under this instance's lock, so two increments through the
     * singleton cannot both read the same old count.
     */
    public final synchronized void incrementGeoAreaDetectCount() {
        PrefsHelper.putInt(context, "pp_app_config", "pp_geoarea_detect_count",
                AppConfigStore.getGeoareaDetectCount(context) + 1);
    }

    private void setAlarm(long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction("app_config_request_alarm");
        // The same request code, component and action match the existing PendingIntent, so each
        // set replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -364, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }
}
