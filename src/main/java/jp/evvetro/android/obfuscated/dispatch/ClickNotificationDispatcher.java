/*
 * Reports a click-handling failure code to the caller's listener by posting the callback through
 * MainThread instead of calling it directly inside postClickFailure.
 */
package jp.evvetro.android.obfuscated.dispatch;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.tasks.MainThread;

public final class ClickNotificationDispatcher {

    public static void postClickFailure(final int reason, final PPSDKClickUserAppNotificationListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // The listener is checked when the runnable runs, so a null listener makes the
                // post a no-op.
                if (listener == null) { return; }
                listener.onFailure(reason);
            }
        };
        MainThread.post(runnable);
    }
}
