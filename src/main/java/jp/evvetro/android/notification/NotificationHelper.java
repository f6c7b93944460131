/*
 * Turns a NotificationPayload into a status-bar notification and app broadcasts. showNotification
 * filters out unusable payloads on the caller's thread, then posts the rest of the work to the
 * notification thread of HandlerThreadPool, where the notice id is parsed, a development log may
 * be appended, the notification is built unless custom push handling is configured, a
 * PUSH_NOTIFICATION broadcast is sent and the receipt is reported. Tapping the notification starts
 * PPNotificationService through a PendingIntent carrying the extras it reads back.
 * sendActionBroadcast is shared with that service, and hasDrawable decides which configured icons
 * can be used.
 */
package jp.evvetro.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NoticeIdValidator;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.tasks.HandlerThreadPool;

public final class NotificationHelper {
    public static void showNotification (final Context context, final NotificationPayload payload, final String detectKind, final String detectTagId, final String detectId) {
        if (null == context) {
            return;
        }
        // A null payload or an empty title or message drops the notification silently, before
        // anything is queued.
        if (null != payload && (! TextUtils.isEmpty (payload.getTitle ())) && (! TextUtils.isEmpty (payload.getMessage ()))) {
            // 非同期
            Runnable runnable = new Runnable () {
                @Override
                public final void run () {
                    final long notificationId;
                    // An id that fails validation or does not parse as a long also ends the work
                    // quietly, so no notification, broadcast or report is made.
                    if (! NoticeIdValidator.isValidNoticeId (payload.getNoticeId ())) { return; }
                    try {
                        notificationId = Long.parseLong (payload.getNoticeId ());
                    } catch (NumberFormatException nfe) { return; }
                    if (AppMetaData.isSdkDevelopFlag(context)) {
                        StringBuilder pushLogSB = new StringBuilder("noticeId:").append(payload.getNoticeId()).append(" message:").append(payload.getMessage()).append(" url:").append(payload.getUrl()).append("\n");
                        // When the SDK develop flag is set, each notice is appended as one line to
                        // a stored preference string, which grows with every notification.
                        String oldPushLog = PrefsHelper.getString(context, "dummy_pref_data", "dummy_notify_log");
                        if (null == oldPushLog) { oldPushLog = ""; }
                        PrefsHelper.putString(context, "dummy_pref_data", "dummy_notify_log", oldPushLog + pushLogSB.toString());
                    }
                    // カスタムプッシュ通知設定でない場合のみNotification Barに通知.
                    if (! AppMetaData.isCustomPushNotification(context)) {
                        Intent intent = new Intent(context.getApplicationContext(), PPNotificationService.class);
                        intent.putExtra("notification_receiver", notificationId);
                        intent.putExtra("notification_url", payload.getUrl());
                        intent.putExtra("notification_title", payload.getTitle());
                        intent.putExtra("notification_message", payload.getMessage());
                        // The request code is the id cast to int, so 4294967338 gives 42, the same
                        // as id 42; FLAG_ONE_SHOT lets the intent be used only once.
                        PendingIntent pendingIntent = PendingIntent.getService(context, (int) notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setTicker(payload.getTitle());
                        if (AppMetaData.isSdkDevelopFlag(context)) {
                            builder.setContentTitle("(PP2)" + payload.getTitle());
                        } else {
                            builder.setContentTitle(payload.getTitle());
                        }
                        builder.setContentText(payload.getMessage());
                        // Default sound and vibration are requested only on API 17 and above.
                        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                        }
                        builder.setContentIntent(pendingIntent);
                        int smallIconId = SettingsStore.getNotificationSmallIcon(context);
                        // A configured small icon that cannot be loaded is replaced by the app
                        // icon, since a notification needs a small icon; the large icon is simply
                        // left out when it cannot be loaded.
                        if (false == hasDrawable(context, smallIconId)) {
                            smallIconId = DeviceInfo.getAppIconResId(context);
                        }
                        builder.setSmallIcon(smallIconId);
                        int largeIconId = SettingsStore.getNotificationLargeIcon(context);
                        if (hasDrawable(context, largeIconId)) {
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
                        }
                        builder.setAutoCancel(true);
                        Notification notification = builder.build();
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notice 42 is posted under notification id 777819; posting the same id
                        // again replaces the notification already shown.
                        manager.notify(((int) notificationId) + 777777, notification);
                    }
                    // The broadcast is sent even when custom push handling skipped the system
                    // notification, so the app can still act on the notice.
                    sendActionBroadcast(context, "PUSH_NOTIFICATION", String.valueOf(notificationId), payload.getTitle(), payload.getMessage(), payload.getUrl(), payload.getStartDate(), payload.getEndDate(), payload.getExtraData());
                    // The deferred flag only selects which receipt report is sent; both pass
                    // "local" and the detection values given to showNotification.
                    if (!payload.isDeferred()) {
                        ErrorReporter.reportLocalReceive(context, String.valueOf(payload.getNoticeId()), payload.getTitle(), payload.getMessage(), "local", detectKind, detectTagId, detectId);
                    } else {
                        ErrorReporter.reportLocalDeferred(context, String.valueOf(payload.getNoticeId()), payload.getTitle(), payload.getMessage(), "local", detectKind, detectTagId, detectId);
                    }
                }
            };
            HandlerThreadPool.getInstance(context).postToNotificationThread(runnable);
        }
    }

    /**
     * Sends a broadcast with a fixed action and the notification extras to the app's own package
     * only, because of setPackage; start date, end date and extra data are added only when
     * non-null, so receivers must treat them as optional.
     */
    public static void sendActionBroadcast(Context context, String actionType, String noticeId, String title, String message, String url, String startDate, String endDate, String extraData) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification_action_type", actionType);
        // String.valueOf on a null noticeId stores the text "null".
        intent.putExtra("notification_id", String.valueOf(noticeId));
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_url", url);
        if (null != startDate) {
            intent.putExtra("notification_start_date", startDate);
        }
        if (null != endDate) {
            intent.putExtra("notification_end_date", endDate);
        }
        if (null != extraData) {
            intent.putExtra("notification_extra_data", extraData);
        }
        new StringBuilder ("PPNotificationService#onStartCommand runnable sendBroadcast. action:").append (actionType).append (" notice_id:").append (noticeId).toString ();
        Logger.logDebug ();
        context.sendBroadcast (intent);
    }

    /**
     * Returns true when resId resolves to a drawable, and false when the lookup throws
     * NotFoundException or yields null; API 21 and above use the overload that takes a theme,
     * passed here as null.
     */
    private static boolean hasDrawable(Context context, int resId) {
        boolean ret = true;
        try {
            Drawable drawable;
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                drawable = context.getResources().getDrawable(resId, null);
            } else {
                drawable = context.getResources().getDrawable(resId);
            }
            if (null == drawable) {
                ret = false;
            }
        } catch (Resources.NotFoundException nfe) {
            ret = false;
        }

        return ret;
    }
}
