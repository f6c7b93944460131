/*
 * Reports a click with the fixed action CLICK_APP, adding the version code and the notification id
 * on top of the common parameters, under the type call_notification.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

public final class AppClickEvent extends BaseEvent {
    private final String notificationId;

    public AppClickEvent(Context context, String notificationId) {
        super(context);
        this.notificationId = notificationId;
    }

    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_tccm", getVersionCode());
        uriBuilder.appendQueryParameter("cp_act", "CLICK_APP");
        // A null notification id only leaves cp_nid out of the URL.
        if (null != notificationId) {
            uriBuilder.appendQueryParameter("cp_nid", notificationId);
        }
    }

    @Override
    protected final String getType() {
        return "call_notification";
    }
}
