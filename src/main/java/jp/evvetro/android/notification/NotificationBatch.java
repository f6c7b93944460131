/*
 * Holds a list of notification payloads together with a finished flag that starts false; the list
 * stays null until setNotifications is called, and getNotifications returns the stored list
 * itself, not a copy.
 */
package jp.evvetro.android.notification;

import java.util.ArrayList;

public final class NotificationBatch {
    private ArrayList<NotificationPayload> notifications;
    private boolean finished;

    public NotificationBatch() {
        this.finished = false;
    }

    public final ArrayList<NotificationPayload> getNotifications() {
        return this.notifications;
    }

    public final void setNotifications(ArrayList<NotificationPayload> notifications) {
        this.notifications = notifications;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }
}
