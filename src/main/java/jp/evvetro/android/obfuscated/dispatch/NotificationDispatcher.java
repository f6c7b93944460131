/*
 * Delivers notification results to one listener kept in a static field, so constructing any
 * NotificationDispatcher replaces the listener for every instance. Callbacks are posted through
 * MainThread and read the listener only when they run, so whichever listener is set at that moment
 * receives them. notifyExtraDataNotifications keeps only payloads whose display type is
 * app-data-only, converts each one to a PPNotification, and posts the resulting list.
 */
package jp.evvetro.android.obfuscated.dispatch;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.notification.NotificationPayload;
import jp.evvetro.android.tasks.MainThread;

public final class NotificationDispatcher {

    private static PPNotificationListener listener = null;

    public NotificationDispatcher(PPNotificationListener listener) {
        NotificationDispatcher.listener = listener;
    }

    public final void notifyFailureNotice(final int errorCode) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (null == listener) { return; }
                listener.onFailureNotice(errorCode);
            }
        };
        MainThread.post(runnable);
    }

    public final void notifyExtraDataNotifications(List<NotificationPayload> infoList) {
        // With no listener, or a null or empty input, nothing is posted. If every payload is
        // filtered out, an empty list is still delivered.
        if (listener == null || infoList == null || infoList.isEmpty()) { return; }

        final List<PPNotification> notifications = new ArrayList<PPNotification>();
        for (NotificationPayload info : infoList) {
            if (info == null) {
                continue;
            }
            NotificationPayload.DisplayType infoType = info.getType();
            if (null == infoType) {
                continue;
            }
            // Null entries, null types and other display types are skipped. For example, the input
            // [APPDATA_ONLY, null, another type] yields a one-element list.
            if (NotificationPayload.DisplayType.APPDATA_ONLY.equals(infoType)) {
                notifications.add(new PPNotification(info.getNoticeId(), info.getExtraData(), info.getStartDate(), info.getEndDate()));
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (null == listener) { return; }
                listener.didReceiveExtraDataNotifications(notifications);
            }
        };
        MainThread.post(runnable);
    }
}
