/*
 * Keeps the beacon detection alarm and the beacon interval alarm, each delivered as a broadcast to
 * PPScheduleReceiver. Both scheduling methods first cancel both kinds and then set an exact
 * wall-clock wake-up alarm for the requested kind, so a new schedule replaces whatever this class
 * set before. cancelAlarms clears both kinds. The two alarms differ only by their Intent action,
 * and every PendingIntent is built with request code 0. One lazily created instance holds the
 * AlarmManager it first obtained.
 */
package jp.evvetro.android.obfuscated.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * ビーコン検知用のアラームスケジューリングを担当するクラス
 * 
 * 機能説明:
 * - AlarmManagerを使用したビーコン検知アラームの管理
 * - アラームの設定、キャンセル、実行スケジューリング
 * - スレッドセーフなシングルトン実装
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class BeaconAlarmScheduler {
	
	/**
	 * Obtained from the first Context passed to getAlarmManager and reused for every later call,
	 * whatever Context those calls pass.
	 */
	private AlarmManager alarmManager;
	private static BeaconAlarmScheduler instance;
	
	/**
	 * プライベートコンストラクタ（シングルトンパターン）
	 */
	private BeaconAlarmScheduler() {
		// シングルトンパターンのためのプライベートコンストラクタ
	}
	
	/**
	 * BeaconAlarmSchedulerのシングルトンインスタンスを取得する
	 * 
	 * @return BeaconAlarmSchedulerのインスタンス
	 */
	public static synchronized BeaconAlarmScheduler getInstance() {
		// The method is synchronized, so concurrent first calls still create a single instance.
		if (instance == null) {
			instance = new BeaconAlarmScheduler();
		}
		return instance;
	}
	
	/**
	 * ビーコン検知用のアラームを設定する
	 * 
	 * @param context   コンテキスト
	 * @param time      アラームの実行時刻（ミリ秒）
	 */
	public final void scheduleDetectAlarm(Context context, long time) {
		
		// A null context makes the call do nothing: no alarm is cancelled and none is set.
		if (context == null) {
			return;
		}
		
		AlarmManager manager = getAlarmManager(context);
		
		// 検知アラームと間隔アラームの両方をキャンセル
		manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
		// Cancelling both kinds before setting one means an interval alarm set earlier does not
		// fire after a detection alarm is scheduled, and the reverse holds in
		// scheduleIntervalAlarm.
		manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
		// アラーム設定
		manager.setExact(AlarmManager.RTC_WAKEUP, time, createPendingIntent(context, "beacon_detect_alarm"));
	}
	/**
	 * ビーコン検知間隔用のアラームを設定する
	 * 
	 * @param context   コンテキスト
	 * @param time      アラームの実行時刻（ミリ秒）
	 */
	public final void scheduleIntervalAlarm(Context context, long time) {
		
		if (context == null) {
			return;
		}
		
		AlarmManager manager = getAlarmManager(context);
		
		// 検知アラームと間隔アラームの両方をキャンセル
		manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
		manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
		// アラーム設定
		manager.setExact(AlarmManager.RTC_WAKEUP, time, createPendingIntent(context, "beacon_interval_alarm"));
	}
	
	/**
	 * ビーコン検知関連のアラームをキャンセルする
	 * 
	 * @param context   コンテキスト
	 */
	public final void cancelAlarms(Context context) {
		
		if (context == null) {
			return;
		}
		
		AlarmManager manager = getAlarmManager(context);

		manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
		manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
	}
	
	/**
	 * 指定したアクションのPendingIntentを作成する
	 * 
	 * @param context   コンテキスト
	 * @param action    アクション文字列
	 * @return 作成されたPendingIntent
	 */
	private static PendingIntent createPendingIntent(Context context,
													 String action) {
		// Only the action tells the two alarms apart. PendingIntent matching compares action and
		// component but not extras, so with the same request code 0 the detection and interval
		// intents stay separate.
		Intent intent = new Intent(context, PPScheduleReceiver.class);
		intent.setAction(action);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this Intent before
		// returning a new one, so each call yields a fresh PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	/**
	 * AlarmManagerを取得する（遅延初期化）
	 * 
	 * @param context   コンテキスト
	 * @return AlarmManagerのインスタンス
	 */
	private synchronized AlarmManager getAlarmManager(Context context) {
		// Synchronized, so concurrent first calls store a single AlarmManager.
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}
}
