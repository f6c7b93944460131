/*
 * Stores a shared ID, an error-log stop flag and a first-measurement reset flag in the "tccm.cfg"
 * preference file, each as a write/read pair over the base wrapper. Writes commit synchronously
 * but return void, so the success flag is not passed on.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * TCCMで共有される情報を保存するためのPreferences
 */
public class PPLoggerTCCMPreferences extends PPLoggerSharedPreferences {
    /**
     * 設定値保持ファイル名
     */
    private static final String PREF_NAME = "tccm.cfg";
    /**
     * キー:TCCM共通IDのPreference
     */
    private static final String KEY_UUID = "uuid";
    /**
     * キー:エラーログ未送信の停止フラグ
     */
    private static final String KEY_ERROR_LOG = "error_log";
    /**
     * キー:VL計測ログの初回計測判定用
     */
    private static final String KEY_LOG_RESET = "vl_log_reset";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerTCCMPreferences(Context context) {
        super(context, PREF_NAME);
    }

    public void commitPutPPUUID(String ppuuid) throws Exception {
        commitPutString(KEY_UUID, ppuuid);
    }

    /**
     * Returns null until commitPutPPUUID has stored a value, or when the file could not be opened.
     */
    public String getPPUUID() throws Exception {
        return getString(KEY_UUID);
    }

    public void commitPutStopErrorLog(boolean isStop) throws Exception {
        commitPutBoolean(KEY_ERROR_LOG, isStop);
    }

    public boolean getStopFlagOfErrorLog() throws Exception {
        return getBoolean(KEY_ERROR_LOG, false);
    }

    public void commitPutResetVLLog(boolean isReset) throws Exception {
        commitPutBoolean(KEY_LOG_RESET, isReset);
    }

    /**
     * Defaults to true, so a fresh install or an unopened file reads as needing a reset until
     * false has been committed.
     */
    public boolean getResetVLLog() throws Exception {
        return getBoolean(KEY_LOG_RESET, true);
    }
}
