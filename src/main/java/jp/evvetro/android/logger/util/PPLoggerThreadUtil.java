/*
 * Runs error-log work on one background HandlerThread, created lazily. Callers post runnables
 * through the singleton instance. removePPLoggerErrorLogHandler cancels a runnable, quits the
 * thread and drops both the thread and the singleton from their static fields. Because of this,
 * the next post creates and starts a new thread rather than reusing the stopped one.
 */
package jp.evvetro.android.logger.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * スレッドに関するユーティリティ群<br>
 */
public final class PPLoggerThreadUtil {

    /* 自身のsingletonインスタンス*/
    private static PPLoggerThreadUtil ppLoggerThreadUtil;

    /*PPLoggerエラーログ格納用スレッド名*/
    private static final String PP_LOGGER_ERROR_THREAD_NAME = "pplogger_error_log_thread";

    /*エラーログを格納するスレッド*/
    private static HandlerThread ppLoggerErrorLogHandlerThread = null;

    /**
     * コンストラクタ非公開<br>
     *
     * @category コンストラクタ
     */
    private PPLoggerThreadUtil() {

    }

    /**
     * インスタンス取得<br>
     *
     * @return singleton
     * @category getアクセッサ
     */
    public static synchronized PPLoggerThreadUtil getInstance() {

        // The instance is created on first use, and again after quitStaticParam has cleared it.
        if (ppLoggerThreadUtil == null) {

            ppLoggerThreadUtil = new PPLoggerThreadUtil();
        }
        return ppLoggerThreadUtil;
    }


    /**
     * PPLoggerスレッドで実行するスレッドセット<br>
     *
     * @param runnableProcess 実行するスレッド
     * @return 入力パラメータが正常かどうか<br>
     * 正常の場合はtrue<br>
     * 異常の場合はfalse<br>
     * @category スレッド
     */
    public final boolean setPPLoggerErrorLogHandlerPost(final Runnable runnableProcess)
            throws Exception {

        /*パラメータチェック*/
        if (runnableProcess == null) {
            return false;
        }

        // A new Handler is built on each call and bound to the thread's looper. getLooper waits
        // until the started thread has prepared its looper.
        final Handler msgHandler =
                new Handler(this.getErrorLogThreadInstance().getLooper());

        // post returns false if the looper is already quitting, so the result is not only a
        // parameter check.
        return msgHandler.post(runnableProcess);
    }

    /**
     * post済のPPLoggerスレッドで実行するスレッドの削除処理<br>
     *
     * @param runnableProcess 追加したスレッド
     * @return 入力パラメータが正常かどうか<br>
     * 正常の場合はtrue<br>
     * 異常の場合はfalse<br>
     * @category スレッド
     */
    public final boolean removePPLoggerErrorLogHandler(final Runnable runnableProcess)
            throws Exception {

        /*パラメータチェック*/
        if (runnableProcess == null || ppLoggerErrorLogHandlerThread == null) {
            // Without an existing thread nothing is done and no thread is created, so calling this
            // before any post returns false.
            return false;
        }

        final Handler msgHandler =
                new Handler(this.getErrorLogThreadInstance().getLooper());

        // Only pending posts of this runnable are removed here. quit then discards every other
        // message still queued.
        msgHandler.removeCallbacks(runnableProcess);

        final boolean threadQuit = this.getErrorLogThreadInstance().quit();

        // Clearing the static fields makes the next post start a new thread; otherwise the quit
        // thread would be reused and posts would fail.
        this.quitStaticParam();

        // This is the result of HandlerThread.quit, which is false if the thread's looper was not
        // available.
        return threadQuit;
    }

    /**
     * エラーログを格納するスレッドを取得する<br>
     *
     * @return エラーログ格納スレッドImpl
     * @category getアクセッサ
     */
    private synchronized HandlerThread getErrorLogThreadInstance() throws Exception {

        if (ppLoggerErrorLogHandlerThread == null) {

            ppLoggerErrorLogHandlerThread = new HandlerThread(PP_LOGGER_ERROR_THREAD_NAME);

            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive.
            ppLoggerErrorLogHandlerThread.start();
        }
        return ppLoggerErrorLogHandlerThread;
    }

    /**
     * PPLoggerThreadUtilで保持しているオブジェクトをクリアする。<br>
     *
     * @category クローズ
     */
    private void quitStaticParam() {

        if (ppLoggerErrorLogHandlerThread != null) {

            // Setting the field to null releases the quit thread, so getErrorLogThreadInstance
            // builds a new one.
            ppLoggerErrorLogHandlerThread = null;
        }

        if (ppLoggerThreadUtil != null) {

            // Setting this to null makes getInstance create a new singleton on its next call.
            ppLoggerThreadUtil = null;
        }
    }
}
