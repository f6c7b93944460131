/*
 * Sets one-shot wake-up alarms that broadcast "send_log_alarm" to PPScheduleReceiver, carrying a
 * log type and a row id as extras. FeedbackTask calls scheduleDefaultAlarm when an untyped send
 * leaves rows unsent. Untyped alarms fire one hour ahead; typed ones fire after a random 0 to 3600
 * seconds. The request code depends on the type, so alarms of one type and id replace each other
 * rather than pile up.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.prefs.AlarmLogStore;
import jp.evvetro.android.obfuscated.util.AppMetaData;

/**
 * ログ送信バッチのスケジューラー
 */
public final class LogAlarmScheduler {

    /**
     * nextInt's bound is exclusive, giving 0 to 3600 seconds, up to one hour.
     */
    private static final int MAX_RANDOM = 3601;
    public static final String INTENT_KEY_SEND_LOG_TYPE = "intent_key_send_log_type";
    public static final String INTENT_KEY_SEND_LOG_ID = "intent_key_send_log_id";

    /**
     * Saved from the first getInstance call only; contexts passed in later calls are ignored.
     */
    private Context context;

    private static LogAlarmScheduler instance = null;
    private static final Object LOCK = new Object();

    private LogAlarmScheduler(Context context) {
        this.context = context;
    }

    public synchronized static LogAlarmScheduler getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new LogAlarmScheduler(context);
            }
            return instance;
        }
    }

    /**
     * スケジュールを追加します。
     *
     * @return true : 設定された false : 設定できなかった
     */
    public boolean scheduleDefaultAlarm() {
        return scheduleAlarm(null, -1);
    }

    /**
     * スケジュールを追加します。
     *
     * @param type 送信ログのタイプ（IMP/CLICK/null)
     * @param itemId REPORT アイテムのテーブル内ID
     * @return true : 設定された false : 設定できなかった
     */
    public boolean scheduleAlarm(String type, long itemId) {
        // The context is null only if the first getInstance call passed null; no alarm can be set
        // then.
        if (this.context == null)
            return false;

        synchronized (LOCK) {
            try {
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

                Calendar calendar;
                long trigger;
                if (type == null) {
                    calendar = Calendar.getInstance(TimeZone.getDefault());
                    // Calendar carries the hour across day and month boundaries.
                    calendar.add(Calendar.HOUR, 1);
                    trigger = calendar.getTimeInMillis();
                } else {
                    // Example: a draw of 1800 sets the trigger 30 minutes from now.
                    int randomInt = new Random().nextInt(MAX_RANDOM);
                    calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.add(Calendar.SECOND, randomInt);
                    trigger = calendar.getTimeInMillis();
                }

                Intent intent = new Intent(this.context, PPScheduleReceiver.class);
                intent.setAction("send_log_alarm");
                intent.setPackage(this.context.getPackageName());
                // The id is stored as the MIME type so Intent.filterEquals tells apart alarms for
                // different rows. Two items of one type then get separate PendingIntents instead
                // of sharing one.
                intent.setType(String.valueOf(itemId));
                intent.putExtra(INTENT_KEY_SEND_LOG_TYPE, type);
                intent.putExtra(INTENT_KEY_SEND_LOG_ID, itemId);
                // FLAG_UPDATE_CURRENT keeps a matching PendingIntent and replaces its extras.
                // AlarmManager.set with an equal PendingIntent replaces the earlier alarm.
                PendingIntent pending = PendingIntent
                        .getBroadcast(this.context, getRequestCode(type), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // On newer Android versions AlarmManager.set is inexact, so delivery may come
                // later than trigger.
                alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pending);

                // アラーム設定時のログ出力
                if (AppMetaData.isSdkDevelopFlag(this.context)) {
                    // Alarm details are logged only when the SDK develop flag is on in the app
                    // metadata.
                    AlarmLogStore.appendAlarmLog(this.context, trigger, type, itemId);
                }

            } catch (Exception e) {
                // Any failure, such as a missing alarm service, sets no alarm and returns false.
                e.printStackTrace();
                // ignore
                return false;
            }
        }

        return true;
    }

    /**
     * Maps null to -359, "IMP" to -354 and every other type to -349.
     */
    private int getRequestCode(String logType) {
        if (logType == null) {
            return -359;
        }

        int code = -349;
        if ("IMP".equals(logType)) {
            code = -354;

        } else if ("CLICK".equals(logType)) {
            code = -349;
        }

        return code;
    }
}
