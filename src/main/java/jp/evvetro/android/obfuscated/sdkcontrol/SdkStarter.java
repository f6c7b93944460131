/*
 * Carries out the SDK start and full stop that SdkManager posts to the main thread.
 * startWithAuthKey checks the key and the network, stores the key and requests credentials. It
 * reports the outcome through a dispatcher wrapping the caller's listener, kept in a static field
 * that notifyError also reads. Only after a successful credential request does it mark the service
 * started and run the follow-up steps: the logger hand-over, notification registration, daily
 * statistics, the config alarm and location updates. stopAll undoes the running state and clears
 * the service-started flag near its end.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.dispatch.SdkManagerDispatcher;
import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.http.NetworkManager;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.fetch.TokenRequest;
import jp.evvetro.android.obfuscated.fetch.UserInputRequest;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.LocationHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.tasks.AppConfigScheduler;
import jp.evvetro.android.tasks.BatchScheduler;
import jp.evvetro.android.tasks.GcmRegistrationHelper;
import jp.evvetro.android.tasks.HandlerThreadPool;

public final class SdkStarter {

    private static SdkStarter instance = null;
    private static SdkManagerDispatcher dispatcher = null;

    private SdkStarter() {
    }

    public static synchronized SdkStarter getInstance() {
        if (instance == null) {
            instance = new SdkStarter();
        }
        return instance;
    }

    public final void startWithAuthKey(Context context, String appAuthKey,
                                       PPSDKManagerListener listener) {
        // A new dispatcher replaces the previous one on every call, so errors go to the listener
        // of the latest start.
        dispatcher = new SdkManagerDispatcher(listener);
        boolean isStarted = false;

        // Checks run in this order: an empty key or null context gives 1001, then no network gives
        // 1002. Nothing is stored until both pass.
        if (TextUtils.isEmpty(appAuthKey) || context == null) {
            notifyError(1001);
        } else if (!NetworkHelper.isNetworkConnected(context)) {
            notifyError(1002);
        } else {
            CommonDataStore.saveCommonData(context, "app_auth_key", appAuthKey);
            CredentialStore credentialStore = CredentialStore.getInstance(context);
            credentialStore.appAuthKey = appAuthKey;
            // Under a PPSDK remote stop, the cached session token, secret and key id are cleared
            // before the request. A failed request is then reported as 1008 instead of 1003.
            if (PermissionFlags.isRemoteStopPpsdk(context)) {
                credentialStore.sessionToken = null;
                credentialStore.secretAccessKey = null;
                credentialStore.accessKeyId = null;
            }
            TokenRequest tokenRequest = new TokenRequest(context);
            if (tokenRequest.requestCredentials()) {
                if (dispatcher != null) {
                    dispatcher.notifyServiceStarted();
                }
                PermissionFlags.setServiceStartFlag(context, true);
                isStarted = true;
            } else {
                if (PermissionFlags.isRemoteStopPpsdk(context)) {
                    notifyError(1008);
                } else {
                    notifyError(1003);
                }
            }
        }
        // isStarted becomes true only when context was non-null, so the null checks below always
        // pass inside this block.
        if (isStarted) {
            PrefsHelper.putBoolean(context, "pp_common_data", "pp_server_pro_flag", true);
            if (context != null) {
                try {
                    // Another logger and a push manager are reached by class name through
                    // reflection, so if they are not on the classpath this step is skipped. The
                    // listed reflection exceptions are ignored, and any other exception is
                    // reported through ErrorReporter.
                    Class<?> loggerClass = Class.forName("jp.pplogger.android.PPLogger");
                    Method getLoggerMethod = loggerClass.getDeclaredMethod("getLogger", Context.class);
                    getLoggerMethod.setAccessible(true);
                    Object loggerInstance = getLoggerMethod.invoke(null, context);
                    Method stopMethod = loggerClass.getMethod("stop");
                    stopMethod.invoke(loggerInstance);

                    Class<?> pushManagerClass = Class.forName("jp.pp.android.push.PPPushManager");
                    Method setStartFlagMethod = pushManagerClass.getMethod("setPPLoggerStartFlag",
                            Context.class, boolean.class);
                    setStartFlagMethod.invoke(null, context, false);
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                }
            }

            if (context != null) {
                try {
                    // PPLogger starts after the other logger has been stopped; an
                    // IllegalStateException from it is ignored.
                    PPLogger.getLogger(context).start();
                } catch (IllegalStateException e) {
                }
            }

            if (context != null && SettingsStore.getActiveNotification(context)) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // With GCM disabled, the stored registration id is cleared and user input
                        // is sent directly. Otherwise GCM registration runs. Either way the work
                        // runs on the notification thread.
                        if (AppMetaData.isDisuseGcmFlag(context)) {
                            CommonDataStore.saveGcmRegistrationId(context, null);
                            UserInputRequest userInputRequest = new UserInputRequest(context);
                            userInputRequest.sendUserInput();
                        } else {
                            GcmRegistrationHelper.registerGcm(context);
                        }
                    }
                };
                HandlerThreadPool.getInstance(context).postToNotificationThread(task);
            }

            long currentTime = DateUtils.toMillis(new Date());
            long lastTime = LogStore.getUserStatisticsLogStarted(context);
            long intervalTime = currentTime - lastTime;
            // Statistics go out when at least 86100000 ms have passed since the stored time, or
            // when that time lies in the future. For example, 86000000 ms elapsed skips them,
            // while a negative interval after the clock moves back sends them and resets the
            // stamp.
            if (intervalTime >= 86100000L || intervalTime < 0) {
                LogStore.setUserStatisticsLogStarted(context, DateUtils.toMillis(new Date()));
                ErrorReporter.sendUserStatistics(context);
                ErrorReporter.sendAppStatistics(context);
                ErrorReporter.sendDeviceStatistics(context);
            }

            AppConfigScheduler configScheduler = AppConfigScheduler.getInstance(context);
            configScheduler.scheduleDailyConfigAlarm();

            // Location updates start only with coarse or fine permission, the network or GPS
            // provider enabled, and LocationHelper reporting its class available.
            if (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationManager locationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (LocationHelper.isClassAvailable(context)) {
                        GeofenceManager.getInstance(context).startLocationUpdates();
                    }
                }
            }
        }

        // Runs whether the start succeeded or failed.
        BatchScheduler.getInstance(context);
    }

    /**
     * Does nothing when no dispatcher has been created yet.
     */
    private static void notifyError(int errorCode) {
        if (dispatcher != null) {
            dispatcher.notifyServiceStartFailed(errorCode);
        }
    }

    public final void stopAll(Context context) {
        NetworkManager.getInstance(context);
        NetworkManager.shutdown();
        // Each of beacon, geo-area and Wi-Fi is stopped only when its started flag is set.
        if (PermissionFlags.isBeaconStarted(context)) {
            BeaconManager.getInstance().stop(context);
        }
        if (PermissionFlags.isGeoareaStarted(context)) {
            GeoAreaManager.stop(context);
        }
        if (PermissionFlags.isWifiStarted(context)) {
            WifiScanner.getInstance().stopWifiMonitoring(context);
        }
        UserInputRequest userInputRequest = new UserInputRequest(context);
        userInputRequest.sendUserInput();

        if (context != null) {
            try {
                // If stopping PPLogger fails, the error is logged and the remaining steps still
                // run.
                PPLogger.getLogger(context).stop();
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.error();
            }
        }

        BatchScheduler.prepareBatches(context);

        // The service-started flag is cleared only after batches are prepared, followed by
        // dropping all active wake-lock holders.
        PermissionFlags.setServiceStartFlag(context, false);
        WakeLockManager.clearActiveHolders();
    }
}
