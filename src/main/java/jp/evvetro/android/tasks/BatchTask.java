package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * バッチタスクの基底クラス。
 * TaskSchedulerに登録され、TaskExecutorで実行される。
 * サブクラスはjobs.objに保存されるためSerializableを実装すること。
 */
public abstract class BatchTask {

    /**
     * タスク識別名。スケジュールのキーとwakelockのholderに使われる。
     * @return タスク識別名
     */
    public abstract String getTaskName();

    /**
     * バッチ処理を実行します。
     * @param context コンテキスト
     * @return 実行結果
     */
    public abstract int execute(Context context);

    /**
     * 実行間隔(ミリ秒)
     * @return 実行間隔
     */
    public long getTriggerTimeInterval() {
        // A task that does not override this has no initial delay and, with a period of 0, does
        // not repeat.
        return 0L;
    }

    /**
     * 実行期限(ミリ秒) getTriggerTimeInterval + 1分
     * @return 実行期限
     */
    public long getTriggerTimeLimit() {
        // For example, a 3 h interval gives 3 h 1 min. The default of 0 gives 60 s.
        return getTriggerTimeInterval() + 60000L;
    }

    /**
     * 登録から初回実行までの時間(ミリ秒)
     * @return 初回実行までの時間
     */
    public long getInitialDelayMillis() {
        return getTriggerTimeInterval();
    }

    /**
     * 繰り返し間隔(ミリ秒) 非繰り返しの場合0
     * @return 繰り返し間隔
     */
    public long getPeriodMillis() {
        return getTriggerTimeInterval();
    }
}
