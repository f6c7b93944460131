/*
 * Handles a tap on a notification built by NotificationHelper: it reads the id, url, title and
 * message extras written there, may open the url, sends an OPEN_NOTIFICATION broadcast to the app,
 * and queues the open report and counter update on the log-creation thread before stopping itself.
 */
package jp.evvetro.android.notification;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.dbaccess.CounterUpdater;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * NotificationManagerから呼ばれるサービス.
 * 動作タイプ:
 * a) intent に notification_url が設定されていれば (カスタムオープン設定時を除き) Activity としてブラウザを起動.
 * b) CounterUpdater.incrementCount() を呼んで回数カウントアップ.
 */
public final class PPNotificationService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Binding returns no interface; the service is meant to be started.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            // With a null intent there are no extras to act on, so the method returns -1 at once
            // without broadcasting or counting.
            return -1;
        }
        final String notificationUrl = intent.getStringExtra ("notification_url");
        // A missing id falls back to -1, which then appears as the text "-1" in the broadcast, the
        // report and the counter call.
        final long notificationId = intent.getLongExtra ("notification_receiver", -1);
        final String notificationTitle = intent.getStringExtra ("notification_title");
        final String notificationMessage = intent.getStringExtra ("notification_message");

        if ((! AppMetaData.isCustomOpenNotification (getApplicationContext ()))
                && (! TextUtils.isEmpty (notificationUrl))) {
            transitionUriIntent (notificationUrl);
        }

        // アプリ開発者向けのBroadCast.
        NotificationHelper.sendActionBroadcast(this, "OPEN_NOTIFICATION", String.valueOf (notificationId), notificationTitle, notificationMessage, notificationUrl, null, null, null);

        // 非同期
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                ErrorReporter.reportNotificationOpen (getApplicationContext (), String.valueOf (notificationId), notificationTitle, notificationMessage);

                // 上記が完了したら、カウンター更新
                CounterUpdater.incrementCount (getApplicationContext (), String.valueOf(notificationId));
            }
        };
        HandlerThreadPool.getInstance(getApplicationContext()).postToLogCreateThread(runnable);

        // The service stops right after queueing; the posted runnable runs on the pool thread
        // regardless.
        stopSelf();

        return START_STICKY_COMPATIBILITY;
    }

    /**
     * URI遷移スタート.
     * @param notificationUrl 遷移先Url.
     */
    private void transitionUriIntent (String notificationUrl) {
        try {
            Intent openUriIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (notificationUrl));
            // NEW_TASK is required when starting an activity from a Service context rather than an
            // Activity.
            openUriIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity (openUriIntent);

        } catch (ActivityNotFoundException ane) {
            StringBuilder messageBuilder = new StringBuilder ();
            messageBuilder.append ("Cannot start activity with url:");
            messageBuilder.append (notificationUrl);

            messageBuilder.toString ();
            Logger.logError ();
            // When no app can handle the url, the error is logged and reported, and onStartCommand
            // still goes on to broadcast and count.
            ErrorReporter.report (getApplicationContext (), ExceptionConverter.wrap (ane));
        }
    }
}
