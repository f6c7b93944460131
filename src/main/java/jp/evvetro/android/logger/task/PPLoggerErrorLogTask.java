package jp.evvetro.android.logger.task;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.config.PPLoggerPPUUID;
import jp.evvetro.android.logger.db.PPLoggerLoggingDBUtil;
import jp.evvetro.android.logger.util.PPLoggerDateUtil;
import jp.evvetro.android.logger.util.PPLoggerThreadUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.obfuscated.exception.SdkException;

/**
 * ロガーのエラーログ生成タスク<br>
 * Stores one "cp_type=error&..." record per error in tn_logging, on the logger's error log thread,
 * unless the tccm.cfg error_log stop flag is set.
 */
public final class PPLoggerErrorLogTask {

    /** エラーログのCP種別値 */
    private static final String CP_TYPE_ERROR = "error";

    /** 保持するエラーログの上限件数 */
    private static final int MAX_ERROR_LOG_COUNT = 100;

    /** エラーログ格納用スレッド名 (PPLoggerThreadUtil のスレッド) */
    private static final String ERROR_LOG_THREAD_NAME = "pplogger_error_log_thread";

    private PPLoggerErrorLogTask() {
    }

    /**
     * エラーログを生成し、保存する<br>
     * Never throws, since it is called from catch blocks.
     *
     * @param context コンテキスト
     * @param e 発生した例外
     */
    public static void generateErrorLog(final Context context, final SdkException e) {
        if (context == null || e == null) {
            return;
        }
        // Errors raised while an error log is being stored come back here on the error log
        // thread; they are dropped, so a failing store cannot feed itself.
        if (ERROR_LOG_THREAD_NAME.equals(Thread.currentThread().getName())) {
            return;
        }
        try {
            // The stop flag is read on the caller's thread, when the error is raised, not when it
            // is stored.
            if (new PPLoggerTCCMPreferences(context).getStopFlagOfErrorLog()) {
                return;
            }
            // Only the application context goes into the queued task, so the task does not hold an
            // Activity.
            final Context appContext = (context.getApplicationContext() != null)
                    ? context.getApplicationContext() : context;
            // Storing runs on the error log thread, so callers do not wait for the database.
            PPLoggerThreadUtil.getInstance().setPPLoggerErrorLogHandlerPost(new Runnable() {
                @Override
                public void run() {
                    saveErrorLog(appContext, e);
                }
            });
        } catch (Exception ex) {
            // 無処理
        }
    }

    /**
     * エラーログを1件保存する。上限件数に達している場合は最古のものを削除する。
     */
    private static void saveErrorLog(Context context, SdkException e) {
        // Any failure here drops this one record and nothing else.
        try {
            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder encodes each value. getEncodedQuery gives
            // "cp_type=error&cp_date=...&..." in this order, with no leading "?".
            builder.appendQueryParameter("cp_type", CP_TYPE_ERROR);
            builder.appendQueryParameter("cp_date",
                    PPLoggerDateUtil.getFormattedStringCurrentDate(PPLoggerDateUtil.PP_DATE_FORMAT_YYYYMMDD));
            builder.appendQueryParameter("cp_time",
                    PPLoggerDateUtil.getFormattedStringCurrentDate(PPLoggerDateUtil.PP_DATE_FORMAT_HHMMSS));
            // Null values become "", so every key is present in each record.
            builder.appendQueryParameter("cp_tccm", emptyIfNull(getPPUUID(context)));
            builder.appendQueryParameter("app_key",
                    emptyIfNull(PPLoggerCfgManager.getManager(context).getAppAuthKey()));
            builder.appendQueryParameter("error_code", String.valueOf(e.getCode()));
            builder.appendQueryParameter("error_name", emptyIfNull(e.getClassName()));
            builder.appendQueryParameter("error_message", emptyIfNull(e.getMessage()));

            // One oldest record is removed per save. With 100 stored, it deletes 1 and saves 1,
            // leaving 100. A count already above 100 is not brought down.
            if (PPLoggerLoggingDBUtil.getLogCountOfLogCpType(context, CP_TYPE_ERROR) >= MAX_ERROR_LOG_COUNT) {
                PPLoggerLoggingDBUtil.deleteOldestLogOfCpType(context, CP_TYPE_ERROR);
            }
            PPLoggerLoggingDBUtil.saveLogData(context, builder.build().getEncodedQuery());
        } catch (Exception ex) {
            // 無処理
        }
    }

    /**
     * A PPUUID that cannot be read leaves cp_tccm empty instead of losing the error log.
     */
    private static String getPPUUID(Context context) {
        try {
            return PPLoggerPPUUID.getPPUUID(context);
        } catch (Exception e) {
            return null;
        }
    }

    private static String emptyIfNull(String value) {
        return (value == null) ? "" : value;
    }
}
