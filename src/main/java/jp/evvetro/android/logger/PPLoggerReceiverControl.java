package jp.evvetro.android.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * ロガータスク(アラーム)制御クラス<br>
 * One repeating alarm per data source listed in default.cfg; each fires PP_LOGGER_ACTION at
 * PPLoggerReceiver with the source's name.
 */
public final class PPLoggerReceiverControl {

    /** ロガーアラームのアクション (PPLogger.checkManifest が確認するもの) */
    public static final String PP_LOGGER_ACTION = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION";

    /** 取得対象データソースのExtraキー */
    public static final String EXTRA_DATA_SOURCE = "data_source";

    private PPLoggerReceiverControl() {
    }

    /**
     * 全タスク(再)開始<br>
     * Cancels every alarm, then, only while logging is on, arms one for each data source that is
     * on and has an interval above 0 minutes.
     *
     * @param context コンテキスト
     */
    public static void startAllTask(Context context) {
        if (context == null) {
            return;
        }
        // Cancelling first means a source switched off, or given interval 0, loses its old alarm.
        stopAllTask(context);

        PPLoggerCfgManager manager = PPLoggerCfgManager.getManager(context);
        // With logging off, every alarm stays cancelled.
        if (!manager.getSysValue("logger_enable")) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String source : getCfgDataSources(context)) {
            // The key is the source name plus "_interval", in minutes. Example:
            // location_interval=15 gives 900000 ms, first firing 15 minutes from now.
            int interval = manager.getCfgInterval(source + "_interval");
            if (manager.getSysValue(source) && interval > 0) {
                // 60L makes the product a long, so large minute values do not overflow int.
                long intervalMillis = interval * 60L * 1000L;
                // RTC_WAKEUP wakes the device at wall-clock time. From API 19 on, repeating alarms
                // are inexact.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + intervalMillis, intervalMillis,
                        createPendingIntent(context, source));
            }
        }
    }

    /**
     * 全タスク停止
     *
     * @param context コンテキスト
     */
    public static void stopAllTask(Context context) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels only the sources now listed in default.cfg. An alarm for a source since removed
        // from the file is not reached here.
        for (String source : getCfgDataSources(context)) {
            alarmManager.cancel(createPendingIntent(context, source));
        }
    }

    /**
     * default.cfg の data_source に記載されたデータソース一覧
     */
    private static String[] getCfgDataSources(Context context) {
        String dataSources = PPLoggerCfgManager.getCfgFileContents(context,
                PPLoggerCfgManager.DEFAULT_CFG_FILE).getProperty("data_source");
        if (TextUtils.isEmpty(dataSources)) {
            return new String[0];
        }
        // Names are not trimmed: "location| wifi" gives " wifi", whose flag and interval keys then
        // include the space.
        return dataSources.split("\\|");
    }

    /**
     * Two source names with the same hashCode share a request code, so arming one replaces the
     * other's alarm.
     */
    private static PendingIntent createPendingIntent(Context context, String source) {
        Intent intent = new Intent(context, PPLoggerReceiver.class);
        intent.setAction(PP_LOGGER_ACTION);
        intent.putExtra(EXTRA_DATA_SOURCE, source);
        // Extras do not take part in PendingIntent matching, so the request code keeps the
        // sources' alarms apart.
        return PendingIntent.getBroadcast(context, source.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
