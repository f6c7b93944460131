/*
 * Receives Google Cloud Messaging broadcasts and routes them by action. onReceive wraps the work
 * in a Runnable and posts it to the main thread of the shared HandlerThreadPool. A REGISTRATION
 * broadcast updates the stored registration id while holding a wake lock. If receivers are listed
 * in ReceiverRegistry, the outcome is then re-broadcast to each of them. A RECEIVE broadcast is
 * checked against the SDK sender id: messages from other senders go to the receiver registered for
 * that sender, while SDK messages start PPTimeNotificationService with the same intent, but only
 * when notifications are enabled and the service is marked as started.
 */
package jp.evvetro.android.notification.time;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.gcm.ReceiverRegistry;
import jp.evvetro.android.obfuscated.fetch.UserInputRequest;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * 時間通知の GCM受信 BroadcastReceiver
 */
public class PPTimeNotificationReceiver extends BroadcastReceiver {

	/**
	 * REGISTRATION用のAction名
	 */
	public static final String PP_GCM_ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * RECEIVE用のAction名
	 */
	private static final String PP_GCM_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	// GCM関連の項目
	private static final String PP_GCM_INTENT_FROM_KEY = "from";
	/**
	 * SDKのGCM Sender ID(登録時と受信時の判定で共通)
	 */
	public static final String PP_GCM_SENDER_ID = "GCM_SENDER_ID";
	/**
	 * GCM登録IDのIntentKey
	 */
	public static final String PP_GCM_INTENT_REGISTRATION_KEY = "registration_id";
	/**
	 * GCM登録解除のIntentKey
	 */
	public static final String PP_GCM_INTENT_UNREGISTRATION_KEY = "unregistered";
	/**
	 * GCMエラーのIntentKey
	 */
	public static final String PP_GCM_INTENT_ERROR_KEY = "error";

	/*
	 * (非 Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Null input is dropped before any task is queued, because the posted task dereferences
		// both values.
		if ((intent == null) || (context == null)) {
			return;
		}

		// 実行する処理をTaskでラップしてスレッドプールに登録する。
		final Runnable task = new Runnable() {

			@Override
			public void run() {
				// Actions other than REGISTRATION and RECEIVE match neither branch and are
				// ignored.
				String actionStr = intent.getAction();
				if (PPTimeNotificationReceiver.PP_GCM_ACTION_REGISTRATION
						.equals(actionStr)) {
					// action = REGISTRATION
					PowerManager.WakeLock wl = null;
					try {
						// The wake lock is keyed by the service class, the same key used to
						// release it in finally. If acquiring throws, wl stays null and that null
						// is what finally passes on.
						wl = WakeLockManager.acquireWakeLock(context,
								PPTimeNotificationService.class);

						PPTimeNotificationReceiver.this.handleRegistration(context, intent);
					} catch (Exception e) {
						e.getMessage();
						Logger.d();
						// Any failure while handling registration is reported through
						// ErrorReporter and not rethrown, so the pool task still ends normally.
						ErrorReporter.report(context,
								ExceptionConverter.wrap(e));
					} finally {
						// ウェイクロックを解放
						WakeLockManager
								.releaseWakeLock(
										PPTimeNotificationService.class, wl);
					}
				} else if (PPTimeNotificationReceiver.PP_GCM_ACTION_RECEIVE
						.equals(actionStr)) {
					// action = RECEIVE
					PPTimeNotificationReceiver.this.handleMessage(context, intent);
				}
			}
		};

		// Taskをスレッドプールに登録して実行
		final HandlerThreadPool threadPool = HandlerThreadPool
				.getInstance(context);
		// The work runs on the pool's main-thread handler, not inside onReceive; onReceive returns
		// as soon as the task is posted.
		threadPool.postToMainThread(task);
	}

	/**
	 * GCMメッセージ解析処理
	 *
	 * @param context
	 * @param intent
	 */
	private void handleMessage(final Context context, final Intent intent) {
		// The from extra names the sender. A missing or empty value ends handling, with no
		// forwarding and no service start.
		Bundle extras = intent.getExtras();
		String from = extras.getString(PPTimeNotificationReceiver.PP_GCM_INTENT_FROM_KEY);
		if (TextUtils.isEmpty(from)) {
			return;
		}

		// Any sender other than the exact PP_GCM_SENDER_ID value goes to the per-sender receiver
		// lookup; only that constant reaches the service path below.
		if (from.equals(PP_GCM_SENDER_ID) == false) {
			// SDK側のメッセージかどうかの判定
			handleMultiGCMMessage(context, extras, from);
			return;
		}

		handleEvveTroMessage(context, intent);
	}

	/**
	 * SDKのGCM受信処理
	 *
	 * @param context
	 * @param intent
     */
	private void handleEvveTroMessage(final Context context, final Intent intent) {
		// Both the notification setting and the service-started flag must be true; if either is
		// false the message is dropped without any log or report.
		boolean isActiveNotification = SettingsStore.getActiveNotification(context);
		boolean isServiceStarted = PermissionFlags.isServiceStarted(context);
		if (isActiveNotification == false || isServiceStarted == false) {
			return;
		}

		PowerManager.WakeLock wl = null;
		// wl starts null so the finally block can release even when acquiring throws. The incoming
		// intent itself is retargeted to PPTimeNotificationService, because setComponent returns
		// the same Intent, so the service receives the original GCM extras unchanged.
		try {
			// ウェイクロックを取得
			wl = WakeLockManager.acquireWakeLock(context,
					PPTimeNotificationService.class);

			// Serviceを初期化。
			Intent serviceIntent = intent.setComponent(new ComponentName(context
					.getPackageName(), PPTimeNotificationService.class
					.getName()));
			// 生成したIntentをServiceに渡して実行する。
			context.startService(serviceIntent);
		} catch (Exception e) {
			e.getMessage();
			Logger.d();
			ErrorReporter.report(context,
					ExceptionConverter.wrap(e));
		} finally {
			// ウェイクロックを解放
			WakeLockManager.releaseWakeLock(PPTimeNotificationService.class,
					wl);
		}
	}

	/**
	 * 他のパッケージで登録しているGCMメッセージを受け取り、処理するメソッド
	 *
	 * @param context
	 * @param extras
	 * @param from
     */
	private void handleMultiGCMMessage(final Context context, final Bundle extras,
			final String from) {
		// ReceiverRegistry maps a sender id to a receiver class. A null map, or a sender missing
		// from it, means the message is dropped.
		HashMap<String, Class<? extends BroadcastReceiver>> receiverClMap = ReceiverRegistry
				.loadReceiverMap(context);
		if (receiverClMap != null && receiverClMap.containsKey(from)) {
			// ブロードキャストでReceiverを起動させる
			Intent intent = new Intent(context,
					receiverClMap.get(from));
			// The forwarded intent reuses the RECEIVE action and carries every extra of the
			// original, and setPackage keeps the broadcast inside this app's package.
			intent.setAction(PP_GCM_ACTION_RECEIVE);
			intent.putExtras(extras);
			intent.setPackage(context.getPackageName());
			// The broadcast is ordered and requires no permission from the receiver.
			context.sendOrderedBroadcast(intent, null);
		}
	}

	/**
	 * GCMからregisterInfoを受け取るための処理
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleRegistration(final Context context,
			final Intent intent) {
		// A null result means the intent carried none of the error, unregistered or
		// registration_id extras, so nothing is forwarded.
		String[] receiverExtra = this.handleEvveTroRegistration(context,
				intent);
		// エラーの場合はここで処理終了
		if (receiverExtra == null) {
			return;
		}

		HashMap<String, Class<? extends BroadcastReceiver>> receiverClMap = ReceiverRegistry
				.loadReceiverMap(context);
		// 登録されたReceiverが無ければそのまま終了
		if (receiverClMap == null || receiverClMap.size() <= 0) {
			// Forwarding needs at least one registered receiver class. The stored registration id
			// has already been updated by this point either way.
			return;
		}
		// Receiverが存在していた場合、ブロードキャストでReceiverを起動させる
		handleMultiGCMRegistration(context, receiverExtra, receiverClMap.values());
	}

	/**
	 * SDKのデバイス登録処理
	 *
	 * @param context
	 * @param intent
	 */
	private String[] handleEvveTroRegistration(final Context context,
			final Intent intent) {
		// The three extras are checked in a fixed priority: error, then unregistered, then
		// registration_id. Only the first one present decides the result. For example, an intent
		// carrying both error and registration_id clears the stored id and returns {"error", its
		// value}.
		String registrationId = intent.getStringExtra(
				PPTimeNotificationReceiver.PP_GCM_INTENT_REGISTRATION_KEY);
		String error = intent.getStringExtra(
				PPTimeNotificationReceiver.PP_GCM_INTENT_ERROR_KEY);
		String unregistered = intent.getStringExtra(PPTimeNotificationReceiver.PP_GCM_INTENT_UNREGISTRATION_KEY);

		String[] ppExtra = null;
		if (error != null) {
			// Error
			// エラーなので、registrationIdをクリアにする
			ppExtra = new String[] {PP_GCM_INTENT_ERROR_KEY, error};
			CommonDataStore.saveGcmRegistrationId(context, null);
		} else if (unregistered != null) {
			// Unregistration
			// アンインストールまたは成功した登録解除。 アプリはregistrationIdを削除する必要があります。
			// 登録解除なので、registrationIdをクリアにする
			CommonDataStore.saveGcmRegistrationId(context, null);
			ppExtra = new String[] {
					PP_GCM_INTENT_UNREGISTRATION_KEY, unregistered };
		} else if (registrationId != null) {
			// 無事に登録を受け付けたのでregistrationIdを保存する。
			// save to local store
			String prevRegistrationId = CommonDataStore
					.getGcmRegistrationId(context);
			// The id is saved and UserInputRequest is sent only when the id differs from the
			// stored one. A repeat registration with the same id sends no request, and a null
			// stored id always counts as different.
			if (!registrationId.equals(prevRegistrationId)) {
				CommonDataStore.saveGcmRegistrationId(context, registrationId);
				// 登録IDが変わった時はリクエストを実行する
				UserInputRequest request = new UserInputRequest(
						context);
				request.sendUserInput();
			}

			// The pair is returned whether or not the id changed, so other receivers are told the
			// id every time.
			ppExtra = new String[] {
					PP_GCM_INTENT_REGISTRATION_KEY, registrationId };
		}
		return ppExtra;
	}

	/**
	 * RegistrationIDを他Receiverに対してブロードキャストする。
	 *
	 * @param context
	 * @param pp2Extra
	 * @param receiverCls
     */
	private void handleMultiGCMRegistration(final Context context,
			final String[] pp2Extra,
			final Collection<Class<? extends BroadcastReceiver>> receiverCls) {
		// A null or empty collection sends nothing.
		if (receiverCls == null || 0 == receiverCls.size()) {
			return;
		}

		// REGISTER_INFOをそれぞれのReceiverに伝える
		for (Class<? extends BroadcastReceiver> receiver : receiverCls) {
			// Each registered receiver class gets its own explicit intent, so one broadcast is
			// sent per class.
			Intent intent = new Intent(context,
					receiver);
			intent.setAction(PP_GCM_ACTION_REGISTRATION);
			// The array is always a key-value pair of length two as built by
			// handleEvveTroRegistration, so index 0 is the extra name and 1 its value.
			intent.putExtra(pp2Extra[0], pp2Extra[1]);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
