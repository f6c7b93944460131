/*
 * Runs a list of batch tasks on a shared pool of three threads, returning before they finish. Each
 * task's exception is reported through ErrorReporter, and its wake lock is released by task name
 * whether it succeeds or fails.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.WakeLockManager;

/**
 * バックグランドタスクを実行します。
 */
public final class TaskExecutor {

    /**
     * At most three tasks run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    
    /**
     * バックグランドタスクを実行します。
     * 
     * @param context        コンテキスト
     * @param tasks          BatchTask
     */
    public final void executeAll(final Context context, List<BatchTask> tasks){

        if(this.executor == null){
            return;
        }
        
        // Each task gets its own Runnable, so one failing task does not stop the others.
        for(final BatchTask task: tasks){
            executor.execute(new Runnable(){
                @Override
                public final void run(){
                    // finally releases the wake lock even when execute throws.
                    try{
                        // バックグランドタスク実行
                        task.execute(context);
                    }catch(Exception e){
                        // エラー通知
                        ErrorReporter.reportError(context, ExceptionConverter.wrap(e));
                    } finally {
                        // WakeLock開放
                        WakeLockManager.releaseWakeLock(task.getTaskName(), null);
                    }
                }
            });
        }
    }

    TaskExecutor() {}
}
