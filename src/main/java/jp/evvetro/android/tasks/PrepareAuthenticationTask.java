/*
 * Daily batch job run every 24 hours, with its first run 24 hours after scheduling. Each run
 * stores its own start time, then trims the send-log and error-log tables using a cutoff seven
 * days back. When about a day has passed since the last aggregation, it sends daily statistics and
 * 24-hour aggregates. Every run, whether or not it aggregated, ends by broadcasting a completion
 * action to PPScheduleReceiver.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Date;

import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.ErrorLogDbAccess;
import jp.evvetro.android.obfuscated.prefs.AggregateTimeStore;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.DateUtils;

/**
 * 日次バッチタスク。
 * 実行日時を保存し、7日前の日時を基準に DB を処理する。
 * 前回の集計から約1日経過していれば集計ログを送信し、完了をブロードキャストする。
 */
public class PrepareAuthenticationTask extends BatchTask implements Serializable {

    private static final long serialVersionUID = 4477968016135648985L;

    /** {@inheritDoc} — タスク識別名 "prepare.user.authentication.task" */
    @Override
    public final String getTaskName() {
        return "prepare.user.authentication.task";
    }

    @Override
    public final long getInitialDelayMillis() {
        // 86,400,000 ms is 24 hours, so the first run happens one day after scheduling, not
        // immediately.
        return 86400000L;
    }

    @Override
    public final long getPeriodMillis() {
        // The period matches the initial delay: one run every 24 hours.
        return 86400000L;
    }

    /** {@inheritDoc} */
    @Override
    public final int execute(Context context) {
        // 実行日時を保存
        BatchScheduler.saveLastRun(context, "batch.date", (new Date()).getTime());

        // 7日前の日時を基準に DB を処理
        Date expire = new Date(System.currentTimeMillis() - 604800000L);
        // 604,800,000 ms is 7 days. The cutoff is passed to the database calls as a formatted
        // string with millisecond precision, not as a number.
        String expireDate = DateUtils.formatDate(expire, "yyyy/MM/dd HH:mm:ss.SSS");
        // Both cleanup calls take the same cutoff string and the same value 10.
        SendLogDatabaseOps.limitItems(context, expireDate, 10);
        ErrorLogDbAccess.deleteExpiredErrorLogs(context, expireDate, 10);

        // 前回の集計から約1日経過したか、時刻が巻き戻った場合に集計を送信
        long now = DateUtils.toMillis(new Date());
        long lastAggregate = AggregateTimeStore.getLastAggregateTime(context);
        // 86,100,000 ms is 23 h 55 min, so a run that fires a few minutes early still counts as a
        // new day. For example, last = 0 and now = 86,100,000 triggers. A negative difference
        // means the clock moved backwards, and that also triggers, which resets the stored time.
        if (now - lastAggregate >= 86100000L || now - lastAggregate < 0L) {
            // The new aggregate time is stored before the three sends, so the next run measures
            // its interval from this point.
            AggregateTimeStore.saveLastAggregateTime(context, DateUtils.toMillis(new Date()));
            ErrorReporter.sendDailyStatistics(context);
            ErrorReporter.doAggregate24HourLogs(context);
            ErrorReporter.doAggregate24HourCounts(context);
        }

        // broadcast batch task complete
        Intent dateCompleteIntent = new Intent(context, PPScheduleReceiver.class);
        // The explicit component makes the broadcast go to PPScheduleReceiver with this action
        // string.
        dateCompleteIntent.setAction("jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION");
        context.sendBroadcast(dateCompleteIntent);

        return 0;
    }
}
