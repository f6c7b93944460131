/*
 * Reports service start success or failure to a PPSDKManagerListener held in a static field, which
 * each constructor call overwrites for all instances. Both callbacks are posted through MainThread
 * and check the listener for null only when they run.
 */
package jp.evvetro.android.obfuscated.dispatch;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.tasks.MainThread;

public final class SdkManagerDispatcher {

    private static PPSDKManagerListener listener = null;

    public SdkManagerDispatcher(PPSDKManagerListener listener) {
        SdkManagerDispatcher.listener = listener;
    }

    public final void notifyServiceStarted() {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (null == listener) { return; }
                listener.onSuccessServiceStart();
            }
        };
        MainThread.post(runnable);
    }

    public final void notifyServiceStartFailed(final int errorCode) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (null == listener) { return; }
                listener.onFailureServiceStart(errorCode);
            }
        };
        MainThread.post(runnable);
    }
}
