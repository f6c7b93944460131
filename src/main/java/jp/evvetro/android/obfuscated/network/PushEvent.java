/*
 * Reports a push notification action with its id, title, message and detection details, each added
 * only when non-null. Its type is call_notification or ibeacon_act depending on a constructor
 * flag. That flag is why the constructor rebuilds the common parameters.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.net.Uri;

public final class PushEvent extends BaseEvent {

    private final String title;
    private final String message;
    private final String notificationId;
    private final String action;
    /**
     * Assigned after the super constructor returns, so it is always false when BaseEvent first
     * calls getType.
     */
    private boolean callNotification = false;
    private String pushType;
    private String detectKind;
    private String detectTagId;
    private String detectId;

    public PushEvent(Context context,
                     String notificationId,
                     String title,
                     String message,
                     String action,
                     boolean callNotification,
                     String pushType,
                     String detectKind,
                     String detectTagId,
                     String detectId
                     ) {
        super(context);

        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.action = action;

        // Without a notification id the event keeps the ibeacon_act type and leaves the push type
        // and detection fields null. Only the version code, action, title and message can then be
        // sent.
        if (null == notificationId) {
            return;
        }

        if(callNotification) {
            this.callNotification = callNotification;
            // The super constructor already wrote cp_type while callNotification was still false,
            // giving ibeacon_act. A fresh builder and a second appendCommonParams replace it with
            // call_notification, and they also draw new rnd, time and date values.
            this.uriBuilder = new Uri.Builder();
            appendCommonParams();
        }
        this.pushType = pushType;
        this.detectKind = detectKind;
        this.detectTagId = detectTagId;
        this.detectId = detectId;
    }

    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_tccm", getVersionCode());
        uriBuilder.appendQueryParameter("cp_act", action);
        if (null != notificationId) {
            uriBuilder.appendQueryParameter("cp_nid", notificationId);
        }
        if (null != title) {
            uriBuilder.appendQueryParameter("cp_title", title);
        }
        if (null != message) {
            uriBuilder.appendQueryParameter("cp_msg", message);
        }
        if (null != pushType) {
            uriBuilder.appendQueryParameter("cp_push_type", pushType);
        }
        if (null != detectKind) {
            uriBuilder.appendQueryParameter("detect_kind", detectKind);
        }
        if (null != detectTagId) {
            uriBuilder.appendQueryParameter("detect_tag_id", detectTagId);
        }
        if (null != detectId) {
            uriBuilder.appendQueryParameter("detect_id", detectId);
        }
    }

    @Override
    protected final String getType() {
        if (callNotification) {
            return "call_notification";
        }
        return "ibeacon_act";
    }
}
