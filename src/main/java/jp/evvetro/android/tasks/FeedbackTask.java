/*
 * Runs as a daily batch task and uploads stored logs. execute records its run time and hands a
 * request to RequestManager with a null argument. sendPendingLogs picks which rows to send: every
 * pending row plus the error logs when they are due, or only the rows of one type or id. It passes
 * them to sendBatch, which calls LogUploader and then updates the database from the result. Sent
 * ids are deleted, unsent ids get their fault count raised, and a retry alarm is set through
 * LogAlarmScheduler. Last-send times are kept in LogStore, keyed by log type, with "ppm2_error"
 * reserved for the error-log table.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.ErrorLogDbAccess;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.network.LogUploader;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.network.UploadResult;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * フィードバック送信バッチタスク
 */
public class FeedbackTask extends BatchTask implements Serializable {
    private static final long serialVersionUID = -695909099608651295L;

    /**
     * Keys stamped with the current time after a successful full send; every key is stamped even
     * if the sent rows held only some of these types.
     */
    private final String[] logTypes = new String[]{
            "visit",
            "arrive",
            "depart",
            "servicestart",
            "CLICK",
            "IMP",
            "at",
            "left",
            "location",
            "to_be_location",
            "visit_wifi",
            "arrive_wifi",
            "depart_wifi",
            "servicestart_wifi",
            // geo
            "servicestart_geo"
    };

    @Override
    public final String getTaskName() {
        return "prepare.send.feedback.task";
    }

    @Override
    public final long getPeriodMillis() {
        // 86400000 ms is 24 hours between runs.
        return 86400000L;
    }

    @Override
    public final long getInitialDelayMillis() {
        return 60000; // application start after 60 sec
    }

    /**
     * フィードバック送信をキューに登録します。
     */
    @Override
    public final int execute(Context applicationContext) {
        // 最終実行日を保存
        BatchScheduler.saveLastRun(applicationContext, "batch.feedback", new Date().getTime());

        // Any failure in the request is swallowed, and the last-run time is already saved, so a
        // failed request still counts as this day's run.
        try {
            RequestManager reqManager = RequestManager.getInstance(applicationContext);
            reqManager.request(null);
        } catch (Exception e) {
            // ignore
        }
        // 1 is returned on every path, whatever the request did.
        return 1;
    }

    /**
     * キューを登録します。
     * <pre>
     * 01.送信アイテムが指定されている場合
     *      ログデータのキューを登録し送信する。
     * 02.指定されていない場合
     *      すべての送信ログデータをキューに登録し送信する。
     * </pre>
     * ログ送信バッチです。
     *
     * @param context        コンテキスト
     * @param sendLogType    指定ログ種別
     * @param sendLogId      指定ログID
     */
    public final boolean sendPendingLogs(Context context, String sendLogType, long sendLogId) {
        // Raw List because it holds send-log rows in one branch and error-log rows in another.
        List list;

        // 送信アイテムが指定されていない場合
        if (sendLogType == null) {

            // -------------------------
            // ログ送信
            // -------------------------
            // ログをすべて読み込む
            list = SendLogDatabaseOps.loadAllItems(context);

            // ログが存在する場合
            if (list != null && 0 < list.size()) {
                // On failure the method returns at once, so no timestamps are updated and error
                // logs are not attempted in this call.
                if (!sendBatch(context, list, null))
                    return false;

                // 最終送信時刻の更新
                for (String logType : logTypes) {
                    LogStore.setLogLong(context, logType, DateUtils.toMillis(new Date()));
                }
            }

            // -------------------------
            // エラーログ送信
            // -------------------------
            // 各パラメータを格納する領域
            boolean status = true;
            long sendInterval;
            long latestSendDateTime;
            long currentTime;

            // 送信間隔と最終送信時刻を取得する
            sendInterval = SettingsStore.getSendError(context);
            // 0 means no error-log send has been recorded yet.
            latestSendDateTime = LogStore.getLogLong(context, "ppm2_error");
            // 送信間隔と最終送信時刻が設定済みの場合は、送信すべき時刻かを判定する
            if (0 != sendInterval && 0 != latestSendDateTime) {
                status = false;

                // 現在時刻を取得する
                currentTime = DateUtils.toMillis(new Date());

                new StringBuilder("#### 現在時刻 now:").append(currentTime)
                        .append(" エラーログ最終送信日付:").append(latestSendDateTime)
                        .append(" エラーログ送信間隔:").append(sendInterval * 1000).toString();
                Logger.debug();

                // 現在時刻が、これから送信すべき時刻を経過している場合
                // または、なんらかのゆらぎで過去時刻になっている場合
                if ((currentTime - latestSendDateTime) >= ((sendInterval * 1000) - (1000 * 60 * 5))
                        || (currentTime - latestSendDateTime) < 0) {
                    // エラーログ送信対象とする
                    status = true;
                }
            }

            // エラーログ送信対象となった場合
            if (status) {
                // 該当レコードをすべて読み込む
                list = ErrorLogDbAccess.getErrorLogs(context);

                // ログが存在する場合
                if (list != null && 0 < list.size()) {
                    // The "ppm2_error" key makes sendBatch update the error-log table rather than
                    // the send-log table.
                    if (!sendBatch(context, list, "ppm2_error"))
                        return false;

                    // 最終送信時刻を更新
                    LogStore.setLogLong(context, "ppm2_error",
                            DateUtils.toMillis(new Date()));

                }
            }

        } else {
            // -------------------------
            // ログ送信
            // -------------------------
            // 指定された ReportBase の ID が 0 以上の場合、該当の ID の ReportBase のみリストへ追加する。
            if (0 <= sendLogId) {
                // A non-negative id selects one row; a negative id such as -1 selects every row of
                // sendLogType instead.
                list = new ArrayList<ReportBase>();

                ReportBase report = SendLogDatabaseOps.loadItem(context, sendLogId);

                // A missing row leaves the list empty, so nothing is sent and true is returned.
                if (null != report) {
                    list.add(report);
                }

            } else {
                list = SendLogDatabaseOps.loadItemsByType(context, sendLogType);
            }

            // ログが存在する場合
            if (list != null && 0 < list.size()) {
                // The type doubles as sendBatch's key, which picks the table it updates and
                // suppresses the retry alarm.
                if (!sendBatch(context, list, sendLogType)) {
                    return false;
                }

                // 最終送信時刻を更新
                LogStore.setLogLong(context, sendLogType,
                        DateUtils.toMillis(new Date()));
            }
        }

        // Also reached when there was nothing to send.
        return true;
    }

    /**
     * Uploads reports and applies the outcome: deletes sent ids and counts faults on unsent ids in
     * the table chosen by keyLog. It returns false if the upload threw, returned null, or reported
     * status "false".
     */
    private static boolean sendBatch(Context context, List<ReportBase> reports,
            String keyLog) {
        UploadResult result = null;
        try {
            result = LogUploader.sendLogs(context, reports, keyLog);

        } catch (Exception e) {
            // The exception is reported and result stays null, so the method returns false without
            // touching either table.
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
            // ignore
        }

        if (result == null) {
            return false;
        }

        boolean succeeded = true;

        // 送信失敗した場合
        List<Long> successList;
        List<Long> failList;
        // Ids that were not sent on a failed upload are kept for a retry with their fault count
        // raised (incrementFaultCount and incrementSendFaultCount count, they do not delete).
        if ("false".equalsIgnoreCase(result.getStatus())) {
            failList = result.getUnsentIds();
            if ("ppm2_error".equals(keyLog)) {
                for (Long id : failList) {
                    ErrorLogDbAccess.incrementSendFaultCount(context, id);
                }

            } else {
                for (Long id : failList) {
                    SendLogDatabaseOps.incrementFaultCount(context, id);
                }
            }

            succeeded = false;
        }

        // 送信成功した場合
        successList = result.getSentIds();
        if (successList.size() > 0) {
            if ("ppm2_error".equals(keyLog)) {
                for (Long id : successList) {
                    ErrorLogDbAccess.deleteErrorLog(context, id);
                }
            } else {
                for (Long id : successList) {
                    SendLogDatabaseOps.clearItem(context, id);
                }
            }
        }

        // 未送信のものがある場合
        if (keyLog == null) {
            // Only an untyped full send schedules a retry. Example: 10 reports with 7 sent leaves
            // 3, so an alarm is set one hour ahead by scheduleDefaultAlarm.
            if (reports.size() - successList.size() > 0) {
                // スケジューラを登録
                LogAlarmScheduler.getInstance(context).scheduleDefaultAlarm();
            }
        }

        return succeeded;
    }
}
