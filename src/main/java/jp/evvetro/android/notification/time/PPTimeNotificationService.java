/*
 * Turns a forwarded GCM intent into a status-bar notification. onHandleIntent posts a Runnable to
 * the pool's notification thread. That task shows a notification only when the extras are
 * non-empty, contain all four required keys, and GoogleCloudMessaging classifies the intent as a
 * data message. In every case the task afterwards calls releaseWakeLock for the service class.
 */
package jp.evvetro.android.notification.time;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.evvetro.android.notification.NotificationHelper;
import jp.evvetro.android.notification.NotificationPayload;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * 時間通知Service
 *
 */
public final class PPTimeNotificationService extends IntentService {

	public PPTimeNotificationService() {
		// The class name is passed to IntentService as the name of its worker thread.
		super(PPTimeNotificationService.class.getName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Serviceの処理をTaskに統一して、それのみを実行させるようにしている。
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// 受け取った通知が何の通知かを GoogleCloudMessage を利用して調べる。
				final Bundle extras = intent.getExtras();
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(getApplicationContext());
				// Any message type other than MESSAGE_TYPE_MESSAGE leaves the notification
				// unshown.
				String messageType = gcm.getMessageType(intent);

				// 受け取ったオプションデータが空だったらそのまま終了。
				// 正常な通知かどうかは GoogleCloudMessage を利用した messageType で判断。
				// 現在は GCM によるデータを利用した通知のみスタータス・バーに表示する。
				if (extras.isEmpty() == false
						&& PPTimeNotificationService.this.checkExtra(extras)
						&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
								.equals(messageType)) {
					NotificationPayload payload = PPTimeNotificationService.this
							.createNotification(extras);

					// ステータス・バーに受け取った通知内容を表示。
					NotificationHelper.showNotification(
							getApplicationContext(),
							payload,
							"time", null,
							null);
				}

				// This is reached whether or not a notification was shown, and passes the service
				// class key with a null lock.
				WakeLockManager.releaseWakeLock(
						PPTimeNotificationService.class, null);
			}
		};

		// Taskをスレッドプールに登録して実行
		final HandlerThreadPool pool = HandlerThreadPool
				.getInstance(getApplicationContext());
		// The work is handed to the notification thread, so onHandleIntent can return before the
		// notification is shown.
		pool.postToNotificationThread(task);
	}

	/**
	 * オプションデータの詳細を確認する。
	 * 
	 * @param extras
	 *            オプションデータ
	 * @return 正常な通知の場合 true
	 */
	private boolean checkExtra(final Bundle extras) {
		// Only key presence is tested, so a key that maps to a null value still passes.
		boolean result = false;

		// 通知に必須の項目が含まれているかを調べる。
		if (extras.containsKey("pp2_asns_notice_id")
				&& extras.containsKey("title")
				&& extras.containsKey("message")
				&& extras.containsKey("url")) {
			result = true;
		}

		return result;
	}

	private NotificationPayload createNotification(final Bundle extras) {
		NotificationPayload payload = new NotificationPayload();
		// If reading an extra throws, the fields already set are kept and the partly filled
		// payload is still returned.
		try {
			payload.setNoticeId(extras.getString("pp2_asns_notice_id"));
			payload.setTitle(extras.getString("title"));
			payload.setMessage(extras.getString("message"));
			payload.setUrl(extras.getString("url"));
		} catch (Exception e) {
			e.getMessage();
			Logger.d();
		}

		return payload;
	}
}
