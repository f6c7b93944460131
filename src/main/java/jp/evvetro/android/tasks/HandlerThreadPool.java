/*
 * Runs background work on named worker threads. Each category (main, beacon, wifi, notification,
 * geo area, log creation) gets one HandlerThread, started on first use and reused afterwards.
 * Every post wraps that thread's Looper in a new Handler. The singleton's post methods are
 * synchronized on the instance, so a category's thread is created only once. Failures are caught
 * and sent to ErrorReporter together with the thread's alive flag and state, using the context
 * saved by getInstance.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.Logger;

public final class HandlerThreadPool {

    /**
     * Each thread stays null until the first post to its category and is reused after that.
     */
    private static HandlerThread sNotificationHandlerThread = null;
    private static HandlerThread sGeoAreaHandlerThread = null;
    private static HandlerThread sBeaconHandlerThread = null;
    private static HandlerThread sMainHandlerThread = null;
    private static HandlerThread sLogCreateHandlerThread = null;
    private static HandlerThread sWifiHandlerThread = null;
    private static HandlerThreadPool sInstance = null;

    /**
     * Set only from getInstance; it stays null if every call passed null, and error reports then
     * receive a null context.
     */
    private static Context sAppContext = null;

    private HandlerThreadPool() {}

    /**
     * The instance is created once, but each non-null argument replaces the saved context with its
     * application context, so the last caller wins.
     */
    public static synchronized HandlerThreadPool getInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new HandlerThreadPool();
        }
        if (applicationContext != null) {
            sAppContext = applicationContext.getApplicationContext();
        }
        return sInstance;
    }

    public final synchronized void postToMainThread(Runnable runnable) {
        try {
            // The method is synchronized, so callers racing on first use start only one thread.
            if (sMainHandlerThread == null) {
                sMainHandlerThread = new HandlerThread("ppsdk_main_thread");
                sMainHandlerThread.start();
            }
            new StringBuilder("##### sMainHandlerThread.isAlive(): ").append(sMainHandlerThread.isAlive()).append(", State: ").append(sMainHandlerThread.getState());
            Logger.debug();
            // HandlerThread.getLooper blocks until the started thread has prepared its Looper. It
            // returns null if the thread is not alive.
            final Looper lp = sMainHandlerThread.getLooper();
            // A null runnable, or a thread with no Looper, is dropped silently.
            if (null != runnable && null != lp) {
                new Handler(lp).post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("MainHandlerThread", sMainHandlerThread));
        }
    }

    public final synchronized void postToBeaconThread(Runnable runnable) {
        try {
            if (sBeaconHandlerThread == null) {
                sBeaconHandlerThread = new HandlerThread("ppsdk_beacon_thread");
                sBeaconHandlerThread.start();
            }
            // Same lazy start and post as the other categories, without the debug step.
            final Looper lp = sBeaconHandlerThread.getLooper();
            if (null != runnable && null != lp) {
                new Handler(lp).post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("BeaconHandlerThread", sBeaconHandlerThread));
        }
    }

    /**
     * WiFiスレッドの実行
     */
    public final synchronized void postToWifiThread(Runnable runnable) {
        try {
            if (sWifiHandlerThread == null) {
                sWifiHandlerThread = new HandlerThread("ppsdk_wifi_thread");
                sWifiHandlerThread.start();
            }
            new StringBuilder("##### sWifiHandlerThread.isAlive(): ").append(sWifiHandlerThread.isAlive()).append(", State: ").append(sWifiHandlerThread.getState());
            Logger.debug();
            final Looper lp = sWifiHandlerThread.getLooper();
            if (null != runnable && null != lp) {
                new Handler(lp).post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("WifiHandlerThread", sWifiHandlerThread));
        }
    }

    /**
     * 通知スレッドの実行
     */
    public final synchronized void postToNotificationThread(Runnable runnable) {
        try {
            if (sNotificationHandlerThread == null) {
                sNotificationHandlerThread = new HandlerThread("pp_notification");
                sNotificationHandlerThread.start();
            }
            new StringBuilder("##### sNotificationHandlerThread.isAlive(): ").append(sNotificationHandlerThread.isAlive()).append(", State: ").append(sNotificationHandlerThread.getState());
            Logger.debug();
            final Looper lp = sNotificationHandlerThread.getLooper();
            if (null != runnable && null != lp) {
                new Handler(lp).post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("NotificationHandlerThread", sNotificationHandlerThread));
        }
    }

    public final synchronized void postToGeoAreaThread(Runnable runnable) {
        try {
            if (sGeoAreaHandlerThread == null) {
                sGeoAreaHandlerThread = new HandlerThread("pp_geo_area_thread");
                sGeoAreaHandlerThread.start();
            }
            new StringBuilder("##### sGeoAreaHandlerThread.isAlive(): ").append(sGeoAreaHandlerThread.isAlive()).append(", State: ").append(sGeoAreaHandlerThread.getState());
            Logger.debug();
            final Looper lp = sGeoAreaHandlerThread.getLooper();
            if (null != runnable && null != lp) {
                new Handler(lp).post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("GeoAreaHandlerThread", sGeoAreaHandlerThread));
        }
    }

    /**
     * Returns Handler.post's result, which is false if the Looper is quitting. It also returns
     * false for a null runnable, a missing Looper, or an exception.
     */
    public final synchronized boolean postToLogCreateThread(Runnable runnable) {
        try {
            final Looper lp = getLogCreateThread().getLooper();
            if (null != runnable && null != lp) {
                final Handler handler = new Handler(lp);
                return handler.post(runnable);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("LogCreateHandlerThread", sLogCreateHandlerThread));
        }
        return false;
    }

    public final synchronized boolean postToLogCreateThreadDelayed(Runnable runnable, int delay) {
        try {
            final Looper lp = getLogCreateThread().getLooper();
            if (null != runnable && null != lp) {
                final Handler handler = new Handler(lp);
                // The runnable runs on the log-create thread after 60000 ms of uptime, which does
                // not advance during deep sleep.
                return handler.postDelayed(runnable, 60000L);
            }
        } catch (Exception e) {
            // Exception発生であってもエラーとして報告する
        	ErrorReporter.report(sAppContext, ExceptionConverter.wrap(e), describeThread("LogCreateHandlerThread", sLogCreateHandlerThread));
        }
        return false;
    }

    /**
     * Not synchronized itself; it is only called from the two synchronized log-create methods, so
     * thread creation still happens once.
     */
    private static HandlerThread getLogCreateThread() {
        if (sLogCreateHandlerThread == null) {
            sLogCreateHandlerThread = new HandlerThread("pp_log_create_thread");
            sLogCreateHandlerThread.start();
        }
        new StringBuilder("##### sLogCreateHandlerThread.isAlive(): ").append(sLogCreateHandlerThread.isAlive()).append(", State: ").append(sLogCreateHandlerThread.getState());
        Logger.debug();
        return sLogCreateHandlerThread;
    }

    private static String describeThread(String threadName, HandlerThread thread) {
        // A category whose thread was never created gives null, and ErrorReporter receives no
        // thread description.
        if (thread == null) {
            return null;
        }
        return new StringBuilder(threadName).append(" isAlive:").append(thread.isAlive()).append(", State:").append(thread.getState()).toString();
    }
}
