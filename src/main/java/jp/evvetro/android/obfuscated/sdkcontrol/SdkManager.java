/*
 * Process-wide singleton that the app's SDK, beacon, Wi-Fi and geo-area start and stop calls pass
 * through before any work reaches the worker threads. Those methods first record the app's request
 * in PermissionFlags. They then return early when a remote stop for the whole SDK or for the
 * feature is in force, or when the matching device setting is off. Recording first lets
 * RemoteStopController resume the feature later from that request. The work itself is wrapped in a
 * Runnable and posted to HandlerThreadPool's main, Wi-Fi or notification thread, so callers return
 * before it runs; the post-prefixed methods skip the bookkeeping and are what RemoteStopController
 * calls.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.dispatch.ClickNotificationDispatcher;
import jp.evvetro.android.obfuscated.dbaccess.CounterUpdater;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ParamValidator;
import jp.evvetro.android.obfuscated.util.NoticeIdValidator;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.tasks.AppConfigScheduler;
import jp.evvetro.android.tasks.GcmRegistrationHelper;
import jp.evvetro.android.tasks.HandlerThreadPool;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class SdkManager {

    private static SdkManager instance = null;

    private SdkManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create and share a single instance.
     */
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public final void startSdk(final Context context, final String appAuthKey,
                         final PPSDKManagerListener callback) {
        AppMetaData.isSdkDevelopFlag(context);

		// With a null callback nothing is recorded or posted.
		if (callback == null) {
			return;
		}

        // On Android 6.0 and above, the location data source is switched on in PPLogger only when
        // its config allows it, fine-location permission is granted at runtime, and the source is
        // not already on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PPLogger.getDataSourceCfg(context,
                    "location")) {
                PPLogger logger = PPLogger.getLogger(context);
                int result = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (PackageManager.PERMISSION_GRANTED == result
                        && !logger
                        .getDataSource("location")) {
                    logger.setDataSource(
                            "location", true);
                }
            }
        }

        // The request flag is set before posting so that lifting a remote PPSDK stop later can
        // restart the SDK.
        PermissionFlags.setStartPermissionsPpsdk(context, true);
        postStartSdk(context, appAuthKey, callback);
    }

    /**
     * RemoteStopController calls this with a null callback. The start itself runs later on the
     * main thread through SdkStarter.
     */
    protected final void postStartSdk(final Context context, final String appAuthKey,
                                final PPSDKManagerListener callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SdkStarter.getInstance().startWithAuthKey(context, appAuthKey,
                        callback);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    public final void stopSdk(Context context) {
		if (context == null) {
			return;
		}

        // Clearing the request flag means lifting a remote PPSDK stop later will not restart the
        // SDK.
        PermissionFlags.setStartPermissionsPpsdk(context, false);
        postStopSdk(context);
    }

    protected final void postStopSdk(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SdkStarter.getInstance().stopAll(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);

        // Unless GCM is disabled in the app metadata, the saved registration id is cleared and
        // registration is run again on the notification thread, apart from the stop task on the
        // main thread.
        if (!AppMetaData.isDisuseGcmFlag(context)) {
            Runnable gcmTask = new Runnable() {
                @Override
                public void run() {
                    CommonDataStore.saveGcmRegistrationId(context, null);
                    GcmRegistrationHelper.registerGcm(context);
                }
            };
            HandlerThreadPool.getInstance(context).postToNotificationThread(gcmTask);
        }
    }

    public final void startBeaconDetection(Context context) {
        if (context == null) {
            return;
        }

        if (!isSdkReady()) {
            return;
        }

        if (!PermissionFlags.isStartPermissionsPpsdk(context)) {
            return;
        }

        // The request is recorded even when the remote-stop or device checks below end the start,
        // so it survives until the block is lifted.
        PermissionFlags.setStartPermissionsBeacon(context, true);

        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopBeacon(context)) {
            return;
        }

        // Index 1 of the service states gates beacons; geo-area uses index 0 and Wi-Fi index 2.
        // When the setting is off, the negative-off flag is set and nothing is posted.
        boolean[] detectEnabled = DeviceInfo.getServiceStates(context);

        if (!detectEnabled[1]) {
            PermissionFlags.setNegativeOffBeacon(context, true);
            return;
        }

        postStartBeaconTask(context);
    }

    /**
     * Used when a remote stop is lifted. It skips the permission and device-setting checks that
     * startBeaconDetection does.
     */
    protected final void restartBeaconDetection(Context context) {
        if (context == null) {
            return;
        }

        if (!isSdkReady()) {
            return;
        }
        postStartBeaconTask(context);
    }

    private void postStartBeaconTask(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                BeaconManager.getInstance().start(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    public final void stopBeaconDetection(Context context) {
        if (context == null) {
            return;
        }

        if (!isSdkReady()) {
            return;
        }

        PermissionFlags.setStartPermissionsBeacon(context, false);

        // While a remote stop is in force, only the request flag is cleared and no stop task is
        // posted.
        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopBeacon(context)) {
            return;
        }

        postStopBeaconTask(context);
    }

    /**
     * Unlike stopBeaconDetection, this leaves the request flag set, so the beacon can be restarted
     * when the remote stop is lifted.
     */
    protected final void postStopBeaconDetection(Context context) {
        if (context != null && isSdkReady()) {
            postStopBeaconTask(context);
        }
    }

    private void postStopBeaconTask(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                BeaconManager.getInstance().stop(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    public final void startWifiScan(Context context) {
        if (context == null) {
            return;
        }

        // Unlike beacon detection, this path makes no OS-version check.
        if (!PermissionFlags.isStartPermissionsPpsdk(context)) {
            return;
        }

        PermissionFlags.setStartPermissionsWifi(context, true);

        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopWifi(context)) {
            return;
        }

        boolean[] detectEnabled = DeviceInfo.getServiceStates(context);

        if (!detectEnabled[2]) {
            PermissionFlags.setNegativeOffWifi(context, true);
            return;
        }
        postStartWifiScan(context);
    }

    /**
     * Scanning starts on the dedicated Wi-Fi thread, while the matching stop task runs on the main
     * thread.
     */
    public final void postStartWifiScan(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                WifiScanner.getInstance().startWifiMonitoring(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToWifiThread(task);
    }

    public final void stopWifiScan(Context context) {
        if (context == null) {
            return;
        }

        PermissionFlags.setStartPermissionsWifi(context, false);

        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopWifi(context)) {
            return;
        }

        postStopWifiScanTask(context);
    }

    /**
     * The Wi-Fi request flag is left untouched, so a lifted remote stop can restart scanning.
     */
    public final void postStopWifiScan(Context context) {
        if (context == null) {
            return;
        }

        postStopWifiScanTask(context);
    }

    private void postStopWifiScanTask(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                WifiScanner.getInstance().stopWifiMonitoring(context);
                // After monitoring stops, the scan service's wake-lock holder is released.
                WakeLockManager.releaseWakeLock(PPWifiScanService.class,
                        null);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    public final void startGeoScan(Context context) {
        if (context == null) {
            return;
        }

        if (!PermissionFlags.isStartPermissionsPpsdk(context)) {
            return;
        }

        PermissionFlags.setStartPermissionsGeoarea(context, true);

        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopGeoarea(context)) {
            return;
        }

        boolean[] detectEnabled = DeviceInfo.getServiceStates(context);

        if (!detectEnabled[0]) {
            PermissionFlags.setNegativeOffGeoarea(context, true);
            return;
        }

        // When AppConfigScheduler reports the geo-area detect limit reached, the start is dropped
        // without a negative-off flag, and the request flag stays set.
        if (AppConfigScheduler.getInstance(context).isGeoAreaDetectLimitReached()) {
            return;
        }

        postGeoScanTask(context);
    }

    public final void postGeoScanTask(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                GeoAreaManager.getInstance().start(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    public final void stopGeoScan(Context context) {
        if (context == null) {
            return;
        }

        PermissionFlags.setStartPermissionsGeoarea(context, false);

        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopGeoarea(context)) {
            return;
        }

        postStopGeoScanTask(context);
    }

    public final void postStopGeoScanTask(Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                GeoAreaManager.stop(context);
                // After the stop, the wake lock held under the GeoAreaManager class is released
                // too.
                WakeLockManager.releaseWakeLock(GeoAreaManager.class, null);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    /**
     * Context is not null-checked here. A null listener, a service not started, a PPSDK remote
     * stop or inactive notifications all return without telling the listener.
     */
    public final void startTagNotification(final Context context,
                                   final PPTagInf tag, final PPNotificationListener listener) {
        if (listener == null) {
            return;
        }
        if (false == PermissionFlags.isServiceStarted(context)) {
            return;
        }
        if (PermissionFlags.isRemoteStopPpsdk(context)) {
            return;
        }
        if (!SettingsStore.getActiveNotification(context)) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                TagRegistrar.getInstance().registerTag(context, tag, listener);
            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    public final void startAppNotification(final Context context,
                                           final String bssid, final PPSDKManagerListener callback) {
        if (callback == null) {
            return;
        }
        // Registering a BSSID also needs Wi-Fi scanning started and not remotely stopped. A null
        // callback or any failed check returns with no callback.
        if (false == PermissionFlags.isServiceStarted(context)
                || false == PermissionFlags.isWifiStarted(context)) {
            return;
        }
        if (PermissionFlags.isRemoteStopPpsdk(context)
                || PermissionFlags.isRemoteStopWifi(context)) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                TagRegistrar.getInstance().registerMacAddress(context, bssid, callback);
            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    public final void handleClickUserApp(final Context context,
                                   final String noticeId,
                                   final PPSDKClickUserAppNotificationListener listener) {
        // Bad input, including a null listener, is reported through ClickNotificationDispatcher
        // with code 1001. An SDK that is not running or is under a PPSDK remote stop yields 1007.
        if (context == null || noticeId == null || listener == null) {
            ClickNotificationDispatcher.postClickFailure(
                    1001, listener);
            return;
        }

        boolean valid = NoticeIdValidator.isValidNoticeId(noticeId);
        if (!valid) {
            ClickNotificationDispatcher.postClickFailure(
                    1001, listener);
            return;
        }

        if (PermissionFlags.isServiceStarted(context) == false
                || PermissionFlags.isRemoteStopPpsdk(context) == true) {
            ClickNotificationDispatcher.postClickFailure(
                    1007, listener);
            return;
        }

        // Only a click that passes every check is reported and then counted, in that order, on the
        // notification thread.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                ErrorReporter.reportAppClick(context, noticeId);
                CounterUpdater.incrementCount(context, noticeId);
            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    public final void registerSenderIds(final Context context,
                                  final HashMap<String, Class<? extends BroadcastReceiver>> map)
            throws IllegalArgumentException {
        // Each validation failure is logged and rethrown, so nothing is posted unless all checks
        // pass.
        try {
            ParamValidator.checkParams(new Object[]{context, map});
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
            throw e;
        }

        // Up to 90 entries are accepted. A map with 91 throws IllegalArgumentException before its
        // keys are checked.
        int max = 90;
        if (max < map.size()) {
            IllegalArgumentException e = new IllegalArgumentException(
                    "Exceed maximum number of SenderID");
            e.getLocalizedMessage();
            Logger.error();
            throw e;
        }

        try {
            ParamValidator.checkNotEmptyStrings(map.keySet());
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
            throw e;
        }

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                TagRegistrar.getInstance().registerReceivers(context, map);
            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    public final void unregisterSenderIds(final Context context,
                                     final List<String> list) throws IllegalArgumentException {
        try {
            // Only the context and the list reference are checked; the list's entries are not
            // inspected here.
            ParamValidator.checkParams(new Object[]{context, list});
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
            throw e;
        }

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                TagRegistrar.getInstance().unregisterReceivers(context, list);

            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    /**
     * Any exception from the OS-version check counts as not ready, so the beacon methods then do
     * nothing.
     */
    private static boolean isSdkReady() {
        try {
            return DeviceInfo.isOsVersionSupported();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
            return false;
        }
    }
}
