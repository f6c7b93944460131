/*
 * Runs a Runnable on the main thread by posting it through a Handler bound to the main Looper; a
 * null Runnable is ignored.
 */
package jp.evvetro.android.tasks;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    public static void post(Runnable runnable) {
        if (runnable == null) {
            return;
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
}
