/*
 * Broadcasts an error cause to the host app's own package under a fixed action and extra key. It
 * does this only when the metadata check AppMetaData.isDebugErrorCauseNotification passes, and
 * otherwise does nothing.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.util.AppMetaData;

@Deprecated
public final class ErrorCauseBroadcaster {

    public static void sendErrorCause(Context context, PPErrorCause errorCause) {
        if (!AppMetaData.isDebugErrorCauseNotification(context)) { return; }

        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.ERROR_CAUSE");
        intent.putExtra("ppsdk_action_key_error_cause", errorCause);

        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
