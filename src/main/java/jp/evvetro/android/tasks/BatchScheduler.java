/*
 * Registers the three batch tasks with the TaskScheduler singleton and runs those that are due
 * through one TaskExecutor. On the first getInstance the saved jobs are restored, and only when
 * that fails are the tasks registered fresh. scheduleBatches re-registers them from the current
 * time, shortening each first delay by the time since that task's last run, which saveLastRun
 * stores in pp_batch_data under its key. The jobs directory is ensured before every scheduler
 * access.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.obfuscated.prefs.PrefsHelper;

/**
 * バッチタスク(日次、3時間、フィードバック)をTaskSchedulerに登録し、
 * 実行時刻になったタスクをTaskExecutorで実行する。
 */
public final class BatchScheduler {

    /**
     * 各バッチの最終実行時刻を保存するプリファレンス
     */
    private static final String PREF_BATCH_DATA = "pp_batch_data";

    private static BatchScheduler instance;

    private Context context;
    private final TaskExecutor executor = new TaskExecutor();

    private BatchScheduler(Context context) {
        this.context = context;
    }

    /**
     * シングルトンインスタンスを取得
     * 生成時に保存済みのjobsを読み込み、読めない場合(初回など)はバッチを登録する。
     * @param context コンテキスト
     * @return instance
     */
    public static synchronized BatchScheduler getInstance(Context context) {
        // SdkStarter calls this after a start that failed for a null context.
        if (context == null) {
            // Returns whatever instance exists, possibly null, without touching the scheduler.
            return instance;
        }
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new BatchScheduler(appContext);
            // Only when restoreJobs returns false are the tasks registered; a successful restore
            // keeps the saved schedule as it is.
            if (!getTaskScheduler(appContext).restoreJobs()) {
                prepareBatches(appContext);
            }
        } else {
            instance.context = appContext;
        }
        return instance;
    }

    /**
     * 実行時刻になったタスクを実行します。
     * TaskExecutorはタスク名のholderをnullのWakeLockで解放するため、タスクごとのWakeLockは取得しない。
     */
    public final void runBatches() {
        List<BatchTask> tasks = getTaskScheduler(context).takeExecutableTasks(new Date());
        executor.executeAll(context, tasks);
    }

    /**
     * 全バッチを初回遅延時間と繰り返し間隔で登録します(タスク名で置き換えられる)。
     * @param context コンテキスト
     */
    public static void prepareBatches(Context context) {
        Context appContext = context.getApplicationContext();
        TaskScheduler scheduler = getTaskScheduler(appContext);
        for (BatchTask task : createBatchTasks()) {
            // Uses each task's default initial delay, which BatchTask makes equal to its period
            // unless a subclass overrides it.
            scheduler.schedule(task, task.getInitialDelayMillis(), task.getPeriodMillis());
        }
    }

    /**
     * 全バッチを現在時刻基準で再登録します。
     * 最終実行時刻があれば、次回実行までの残り時間で初回遅延を短縮する。
     * @param context コンテキスト
     * @param now     現在時刻
     */
    public static void scheduleBatches(Context context, Date now) {
        Context appContext = context.getApplicationContext();
        TaskScheduler scheduler = getTaskScheduler(appContext);
        long nowTime = now.getTime();
        for (BatchTask task : createBatchTasks()) {
            long delay = task.getInitialDelayMillis();
            // Any value of 0 or below is treated as no last run, so the default delay stays.
            long lastRun = PrefsHelper.getLong(appContext, PREF_BATCH_DATA, getLastRunKey(task));
            // A last run in the future (clock moved back) is ignored.
            if (0L < lastRun && lastRun <= nowTime) {
                // Example with a 3-hour period and delay: last run 1 hour ago gives 3h - 1h = 2h;
                // last run 4 hours ago gives -1h, raised to 0 so it runs at once. The delay is
                // never made longer than the default.
                delay = Math.max(0L, Math.min(delay, lastRun + task.getPeriodMillis() - nowTime));
            }
            scheduler.schedule(task, delay, task.getPeriodMillis());
        }
    }

    /**
     * バッチの最終実行時刻を保存します。
     * @param context    コンテキスト
     * @param key        batch.date, batch.three.hour, batch.feedback
     * @param timeMillis 実行時刻
     */
    public static void saveLastRun(Context context, String key, long timeMillis) {
        // The key must be one of the strings getLastRunKey returns, or scheduleBatches never reads
        // the stored time.
        PrefsHelper.putLong(context, PREF_BATCH_DATA, key, timeMillis);
    }

    private static BatchTask[] createBatchTasks() {
        return new BatchTask[]{
                new PrepareAuthenticationTask(),
                new PrepareThreeHourBatchTask(),
                new FeedbackTask()
        };
    }

    /**
     * Any task that is neither of the first two types maps to batch.feedback.
     */
    private static String getLastRunKey(BatchTask task) {
        if (task instanceof PrepareAuthenticationTask) {
            return "batch.date";
        }
        if (task instanceof PrepareThreeHourBatchTask) {
            return "batch.three.hour";
        }
        return "batch.feedback";
    }

    /**
     * jobsはfiles/ppsdk2/jobs.objに保存されるため、先にフォルダを作成しておく。
     */
    private static TaskScheduler getTaskScheduler(Context context) {
        File jobsDir = new File(context.getFilesDir(), "ppsdk2");
        // mkdirs also creates any missing parent, and the TaskScheduler is returned whether or not
        // it succeeds.
        if (!jobsDir.exists()) {
            jobsDir.mkdirs();
        }
        return TaskScheduler.getInstance(context);
    }
}
