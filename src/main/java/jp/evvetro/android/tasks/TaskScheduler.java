/*
 * Keeps a time-ordered, file-backed queue of BatchTask entries and keeps one AlarmManager alarm
 * aimed at the earliest entry. The single instance from getInstance loads the saved list and arms
 * the alarm for its head. schedule and scheduleFirst replace any entry with the same key, re-arm
 * the alarm when the new entry becomes the head, and rewrite the file; cancel removes an entry and
 * rewrites the file. takeExecutableTasks pops every entry whose time has passed, returns their
 * tasks, puts repeating ones back at now plus interval and re-arms the alarm. All list changes run
 * under one static lock.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.TaskTracker;

/**
 * タスクのスケジュール管理とjobsの保存・復元を行う
 */
public final class TaskScheduler {
    /**
     * This static lock guards singleton creation and every change to scheduleList, so schedule,
     * cancel, restoreJobs and takeExecutableTasks never interleave.
     */
    private static Object lock = new Object();
    private static TaskScheduler instance;

    /**
     * insertSorted keeps this list in ascending runTime order, so the head is the next entry due
     * and the alarm target.
     */
    private LinkedList<ScheduleInfo> scheduleList;
    private ExecutorService executor;
    private Context context;
    private final TaskTimeComparator timeComparator = new TaskTimeComparator();

    private TaskScheduler(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(3);

        // Loading first leaves scheduleList non-null (empty if no file could be read), so the
        // saved head can re-arm the alarm right after the process starts.
        loadJobs();
        if (scheduleList.size() > 0) {
            resetAlarm(scheduleList.get(0).runTime);
        }
    }

    /**
     * シングルトンインスタンスを取得
     * @param context コンテキスト
     * @return instance
     */
    public static TaskScheduler getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskScheduler(context);
            } else {
                // An existing instance switches to the latest context passed in, and later file
                // and alarm calls use that one.
                instance.context = context;
            }

            return instance;
        }
    }

    /**
     * 初回実行用に即時登録
     * Serializeを継承したクラスのみ可能
     * @param task task
     */
    public final void scheduleFirst(BatchTask task) {
        if(context != null) {
            // Entries are written to disk with ObjectOutputStream, so a task that is not
            // Serializable is dropped without notice; a null context makes the call do nothing.
            if(task == null || (task instanceof Serializable) == false) {
                return;
            }

            synchronized (lock) {
                // The "first_" prefix gives the first run its own key, so it neither replaces nor
                // is replaced by an entry scheduled under the plain task name. With delay 0 and
                // interval 0 it is due at once and removed after one run.
                String taskKey = "first_" + task.getTaskName();
                long delayTime = 0L;
                long interval = 0L;
                addTask(taskKey, task, delayTime, interval);
            }
        }
    }

    /**
     * 登録
     * Serializeを継承したクラスのみ可能
     * @param task         task
     * @param delayTime    delayTime(ミリ秒)
     * @param interval     interval(ミリ秒) 非繰り返しの場合0
     */
    public final void schedule(BatchTask task, long delayTime, long interval) {
        if(context != null) {
            if(task == null || (task instanceof Serializable) == false) {
                return;
            }

            synchronized (lock) {
                // The task name is the key, so scheduling the same task again replaces its
                // previous entry and timing.
                String taskKey = task.getTaskName();
                addTask(taskKey, task, delayTime, interval);
            }
        }
    }

    /**
     * タスクを追加
     * taskKey, taskは必須
     * @param taskKey   taskのkey
     * @param task      task
     * @param delayTime 遅延実行時間(ミリ秒)
     * @param interval  インターバル(ミリ秒)
     */
    private void addTask(String taskKey, BatchTask task, long delayTime, long interval) {
        long currentTime = System.currentTimeMillis();
        // Example: delayTime 10800000 at current time T gives runTime T + 10800000.
        long scheduleTime = currentTime + delayTime;
        ScheduleInfo scheduleInfo = new ScheduleInfo();
        scheduleInfo.taskKey = taskKey;
        scheduleInfo.task = task;
        scheduleInfo.runTime = scheduleTime;
        scheduleInfo.interval = interval;

        // equals compares only taskKey, so this removes any existing entry with the same key
        // first; addTask therefore keeps at most one entry per key.
        scheduleList.remove(scheduleInfo);

        int idx = insertSorted(scheduleInfo);
        // Only a new head moves the earliest time, so the alarm is re-armed only then; otherwise
        // the existing alarm already fires no later than this entry.
        if (idx == 0) {
            // スケジュール一番先頭になったので再設定
            resetAlarm(scheduleInfo.runTime);
        }

        // The file is rewritten after each change, so a restarted process gets the same queue back
        // from loadJobs.
        saveJobs();

        TaskTracker.update(scheduleInfo.taskKey, null);
    }

    /**
     * Removes the entry whose key matches exactly; a first-run entry needs "first_" plus the name.
     * The alarm is left as set, and a later takeExecutableTasks re-arms it from the new head.
     */
    public final void cancel(String taskKey) {
        if(context != null) {
            if(taskKey == null) return;

            synchronized (lock) {
                ScheduleInfo scheduleInfo = new ScheduleInfo();
                scheduleInfo.taskKey = taskKey;
                scheduleList.remove(scheduleInfo);

                saveJobs();
            }
        }
    }

    /**
     * 実行すべきタスクリストを取得
     * @param currentTime 現在時刻
     * @return 実行すべきタスクリスト
     */
    public final List<BatchTask> takeExecutableTasks(Date currentTime) {

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("JobManager#getExecuteJobList ");
        sbLog.append(DateUtils.formatDate(currentTime, "yyyy/MM/dd HH:mm:ss"));
        sbLog.toString();
        Logger.debug();


        synchronized (lock) {
            List<BatchTask> executeList = new ArrayList<>();

            ArrayList<ScheduleInfo> dueList = new ArrayList<ScheduleInfo>();

            long currentTimeLong = currentTime.getTime();
            // 先頭が最近なので先頭から順番にチェック
            while (scheduleList.size() > 0) {
                ScheduleInfo scheduleInfo = scheduleList.getFirst();
                if (null == scheduleInfo) {
                    break;
                }
                if (scheduleInfo.runTime <= currentTimeLong) {
                    StringBuilder taskInfoLog = new StringBuilder();
                    taskInfoLog.append("TASK INFO:");
                    taskInfoLog.append(scheduleInfo.taskKey);
                    taskInfoLog.append("/");
                    taskInfoLog.append(scheduleInfo.runTime);
                    taskInfoLog.append("/");
                    taskInfoLog.append(scheduleInfo.task);
                    taskInfoLog.append("/");
                    taskInfoLog.append(scheduleInfo.interval);
                    taskInfoLog.toString();
                    Logger.debug();

                    // Due entries leave the list here so that repeating ones can be re-inserted at
                    // their new times below.
                    scheduleList.remove(0);
                    dueList.add(scheduleInfo);

                } else {
                    // 将来的に実行するものはもう終わり
                    break;
                }
            }

            for (int i = 0; i < dueList.size(); i++) {
                // 次回実行時刻を現在時刻基準で再設定
                ScheduleInfo dueInfo = dueList.get(i);
                executeList.add(dueInfo.task);

                // The next run counts from currentTime, not from the old runTime, so a late run
                // does not trigger catch-up runs. Example: interval 10800000 at currentTime T
                // gives runTime T + 10800000, even if the entry was due hours earlier.
                dueInfo.runTime = currentTimeLong + dueInfo.interval;
            }

            // 繰り返しタスクをリストに戻す
            ScheduleInfo alarmInfo = null;
            Iterator<ScheduleInfo> iterator = dueList.iterator();
            while (iterator.hasNext()) {
                ScheduleInfo info = iterator.next();
                // Interval 0 marks a one-shot entry: it is returned once and not put back, so it
                // is gone from the list and from the saved file.
                if (0L != info.interval) {
                    int idx = insertSorted(info);
                    if (idx == 0) {
                        alarmInfo = info;
                    }
                }
            }

            // 先頭に追加されたものがなければリスト先頭のものに合わせてセットする
            if ((null == alarmInfo) && (scheduleList.size() > 0)) {
                alarmInfo = scheduleList.getFirst();
            }

            if (null != alarmInfo) {
                resetAlarm(alarmInfo.runTime);
            }

            saveJobs();

            return executeList;
        }
    }

    /**
     * 指定時刻にPPScheduleReceiverへのアラームを設定する
     *
     * @param time launch
     */
    private void resetAlarm(long time) {

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("PPTaskScheduler#resetAlarmManagerIntent");
        sbLog.append(" time:");
        sbLog.append(DateUtils.formatDate(new Date(time), "yyyy/MM/dd HH:mm:ss"));
        sbLog.toString();
        Logger.debug();

        AlarmManager alarmmgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmStartIntent = new Intent(context, PPScheduleReceiver.class);
        alarmStartIntent.setAction("jp.pp.android.schedulemanager.update.time");
        alarmStartIntent.setPackage(context.getPackageName());
        // The fixed request code -334, action and component yield the same PendingIntent each
        // time, so with FLAG_UPDATE_CURRENT each set replaces the earlier alarm and only one is
        // pending. RTC_WAKEUP fires at wall-clock time and wakes the device.
        PendingIntent alarmmgrIntent = PendingIntent.getBroadcast(context, -334, alarmStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmmgr.set(AlarmManager.RTC_WAKEUP, time, alarmmgrIntent);
    }

    /**
     * scheduleListに追加
     *
     * @param info スケジュール予定情報
     * @return ソート後の追加位置
     */
    private int insertSorted(ScheduleInfo info) {
        // Example: with runTimes [100, 200, 300], a new 250 makes binarySearch return -3, so idx =
        // 2 and the entry lands between 200 and 300. On an equal runTime the search returns one
        // matching index, and the new entry goes in front of it.
        int idx = Collections.binarySearch(scheduleList, info, timeComparator);
        if (idx < 0) {
            // idx==-1→0, idx==-2→1, ...
            idx = -1 - idx;
        }
        if (null == scheduleList) {
            scheduleList = new LinkedList<ScheduleInfo>();
        }

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("scheduleInfoList Add:");
        sbLog.append(scheduleList.size());

        sbLog.append(", idx:");
        sbLog.append(idx);

        sbLog.append("taskKey, taskKey:");
        sbLog.append(info.taskKey);

        sbLog.toString();
        Logger.debug();
        // The returned index lets callers tell when the entry became the new head (index 0).
        scheduleList.add(idx, info);
        return idx;
    }

    /**
     * Reloads scheduleList from the file. If the read fails, the list keeps its previous contents
     * and FileUtils.recover is tried on the file, but the recovered file is not read in this call.
     * The return value reports only the load.
     */
    public final boolean restoreJobs() {
        synchronized (lock) {
            boolean result = loadJobs();

            if (!result) {
                restoreBackup();
            }

            return result;
        }
    }

    /**
     * Serializes the whole list, tasks included, over files/ppsdk2/jobs.obj. An IOException is
     * swallowed, so the in-memory list stays as it is even when the file was not written.
     */
    private void saveJobs() {

        String filePath = context.getFilesDir().getPath() + "/ppsdk2/jobs.obj";

        try (FileOutputStream fileOutput = new FileOutputStream(filePath);
             ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput)) {

            objectOutput.writeObject(scheduleList);

        } catch (IOException e) {
        }
    }

    /**
     * jobsの取得
     *
     * @return 読み込み結果
     */
    private boolean loadJobs() {

        boolean result = false;

        String filePath = context.getFilesDir().getPath() + "/ppsdk2/jobs.obj";
        FileInputStream fileInput = null;
        ObjectInputStream objectInput = null;

        try {
            fileInput = new FileInputStream(filePath);
            objectInput = new ObjectInputStream(fileInput);
            // The cast is unchecked, and readObject returns whatever the file holds. Any exception
            // leaves result false and scheduleList unchanged.
            scheduleList = (LinkedList<ScheduleInfo>) objectInput.readObject();
            result = true;

        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.error();
            }
            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception e) {
                e.getMessage();
                Logger.error();
            }
        }

        // Guarantees a non-null list after a failed first load, since the constructor and the
        // other methods call size, remove and add on it.
        if (null == scheduleList) {
            scheduleList = new LinkedList<ScheduleInfo>();
        }

        return result;
    }

    /**
     * Delegates to FileUtils.recover for the job file path; any exception is logged and reported
     * as false.
     */
    private boolean restoreBackup() {

        boolean res = false;

        try {
            res = FileUtils.recover(context, context.getFilesDir().getPath(), "/ppsdk2/jobs.obj");
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }

        return res;
    }

    /**
     * Orders entries by runTime alone; taskKey plays no part, so entries with equal times compare
     * as 0.
     */
    public final static class TaskTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            ScheduleInfo l = (ScheduleInfo)lhs;
            ScheduleInfo r = (ScheduleInfo)rhs;

            // Comparing instead of returning l.runTime - r.runTime keeps the sign correct for any
            // two long values, since the subtraction could overflow.
            if (l.runTime==r.runTime) {
        		return 0;
            }
            if (l.runTime>r.runTime) {
        		return 1;
            }
            return -1;
        }
    }

    /*
     * タスク情報保持Class
     */
    private static final class ScheduleInfo implements Serializable {
        /**
         * A fixed UID keeps saved jobs.obj readable while these fields stay compatible.
         */
        private static final long serialVersionUID = -5104158230199285306L;
        String taskKey;
        BatchTask task;
        long runTime;
        long interval;

        ScheduleInfo() {
        }

        /**
         * Identity is the key alone: entries with different runTime or task are equal when their
         * keys match, which LinkedList.remove relies on to replace or cancel by key.
         */
        @Override
        public int hashCode() {
            return taskKey.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }
            if (!(obj instanceof ScheduleInfo)) {
                return false;
            }
            ScheduleInfo another = (ScheduleInfo) obj;
            // An entry without a key equals nothing, so it can never be matched by remove.
            if ((null == taskKey) || (null == another.taskKey)) {
                return false;
            }

            return taskKey.equals(another.taskKey);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append("taskKey:");
            s.append(taskKey);

            s.append(" scheduleTask:");
            s.append(task);

            return s.toString();
        }
    }
}
