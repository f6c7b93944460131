/*
 * Turns system broadcasts (boot, clock or locale change, this app's own package being replaced,
 * location provider and Bluetooth state changes) and the app's own alarm and batch-completion
 * actions into upkeep work for batches, app config, push registration, geo areas, beacons, Wi-Fi
 * scanning and log sending. onReceiveActionExe picks a handler by action string. Most handlers
 * wrap their work in a Runnable and post it through the HandlerThreadPool method for its area
 * (main, Wi-Fi, geo area, beacon, notification), so the receiver returns without doing the work
 * itself. Background tasks hold a wake lock keyed by a class and release it in finally. Before
 * choosing to stop, restart or run a feature, they read PermissionFlags. The receiver has no
 * fields; all shared state lives in the stores its handlers read and write.
 */
package jp.evvetro.android.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Date;

import jp.evvetro.android.obfuscated.beacon.BeaconDetector;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.sdkcontrol.BeaconManager;
import jp.evvetro.android.obfuscated.sdkcontrol.GeoAreaManager;
import jp.evvetro.android.obfuscated.sdkcontrol.SdkManager;
import jp.evvetro.android.obfuscated.prefs.AppConfigStore;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.fetch.UserInputRequest;
import jp.evvetro.android.obfuscated.settings.ScanController;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class PPScheduleReceiver extends BroadcastReceiver {

    /**
     * Only dispatches. Apart from updateStartPermissions, every branch returns as soon as its task
     * is posted.
     */
    public final void onReceive(Context context, Intent intent) {
        onReceiveActionExe(context, intent);
    }

    private void onReceiveActionExe(final Context context, final Intent intent) {
        // Each literal is on the left of equals, so a null action matches no branch and ends in
        // otherAction rather than throwing.
        final String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            bootCompletedRun(context);
        } else if ("android.intent.action.TIME_SET".equals(action)
                || "android.intent.action.LOCALE_CHANGED".equals(action)) {
            timeSetAndLocaleChangedActionRun(context);
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(action)
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            // Reached only when the replaced package is this app. A PACKAGE_REPLACED for another
            // package fails the check, falls through every later branch, and ends in otherAction,
            // which runs the batches.
            replacedPackageActionRun(context);

        } else if ("android.location.PROVIDERS_CHANGED".equals(action)) {
            locationProviderChanged(context);

        } else if ("jp.pp.android.schedulemanager.update.time".equals(action)) {
            updateScheduleManagerRun(context);

        } else if ("jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION".equals(action)) {
            onDateBatchTaskCompletedAction(context);
        } else if("jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION".equals(action)) {
            onThreeHourBatchTaskCompletedAction(context);

        } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            // A missing extra gives -1, which never equals STATE_ON. Off and turning-on states do
            // nothing, and they do not fall through to otherAction either.
            final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            if (state == BluetoothAdapter.STATE_ON) {
                bluetoothStateChanged(context);
            }

        } else if ("beacon_detect_alarm".equals(action)) {
            startBeaconDetectionRun(context);
        } else if ("beacon_interval_alarm".equals(action)) {
            startBeaconDetectIntervalRun(context);
        } else if ("jp.evvetro.android.wifi.receiver.ALARM_ACTION".equals(action)) {
            wifiDetectionAction(context);

        } else if ("app_config_request_alarm".equals(action)) {
            reAccessAppConfigAction(context);

        } else if ("send_log_alarm".equals(action)) {
            // Missing extras arrive as a null type and an id of -1, and are passed on unchanged.
            sendLogAdjustmentAlarm(
                    context,
                    intent.getStringExtra("intent_key_send_log_type"),
                    intent.getLongExtra("intent_key_send_log_id", -1L)
            );

        } else {
            // Catch-all for any unmatched action, including a null action and other packages'
            // replacements.
            otherAction(context);
        }
    }

    /**
     * After boot the batches run and the config alarm is set from now. Beacon and Wi-Fi state are
     * not touched on this path.
     */
    private void bootCompletedRun(final Context context) {
        executeBatchScheduler(context);
        resetAppConfigAlarm(context);
    }

    /**
     * A clock or locale change can shift alarm times. The batches run, the batch alarm is
     * recomputed from the current time, beacon detection is stopped or restarted by remote-stop
     * state, and Wi-Fi scanning is re-evaluated. The first two are posted to the main thread in
     * that order.
     */
    private void timeSetAndLocaleChangedActionRun(final Context context) {
        executeBatchScheduler(context);
        updateBatchAlarm(context);
        setUpBeaconDetection(context);
        updateWiFiDetect(context);
    }

    /**
     * Wi-Fi scanning is only touched when the Wi-Fi start permission flag is set. If scanning has
     * not started or is stopped remotely, SdkManager.startWifiScan is called instead of starting the
     * ScanController.
     */
    private void updateWiFiDetect(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    // The lock is taken before the permission checks, so each early return below
                    // still passes through finally and releases it.
                    lock = WakeLockManager.acquireWakeLock(context, PPWifiScanService.class);
                    if (!PermissionFlags.isStartPermissionsWifi(context)) {
                        return;
                    }
                    if (!PermissionFlags.isWifiStarted(context)) {
                        SdkManager.getInstance().startWifiScan(context);
                        return;
                    }
                    if (PermissionFlags.isRemoteStopWifi(context)) {
                        SdkManager.getInstance().startWifiScan(context);
                        return;
                    }
                    // Reached only when Wi-Fi start permission is set, Wi-Fi has started and there
                    // is no remote stop.
                    ScanController.getInstance().start(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(PPWifiScanService.class, lock);
                }
            }
        };
        // Runs on the Wi-Fi thread, the same one wifiDetectionAction uses.
        HandlerThreadPool.getInstance(context).postToWifiThread(task);
    }

    /**
     * updateStartPermissions runs synchronously here, so its flags are written before any of the
     * three posted tasks runs.
     */
    private void replacedPackageActionRun(final Context context) {
        updateStartPermissions(context);
        updateBatchAlarm(context);
        resetGCMRegistrationID(context);
        resetAppConfigAlarm(context);
    }

    private void updateBatchAlarm(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The Date is taken when the task runs on the main thread, not when the broadcast
                // arrived.
                BatchScheduler.scheduleBatches(context, new Date());
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    private void updateStartPermissions(final Context context) {
        // Each check only promotes a flag to true and never clears one. For example, if beacon is
        // started and geo area is not, only the beacon start permission is set and the geo area
        // permission keeps its old value.
        if (PermissionFlags.isServiceStarted(context)) {
            PermissionFlags.setStartPermissionsPpsdk(context, true);
        }
        if (PermissionFlags.isBeaconStarted(context)) {
            PermissionFlags.setStartPermissionsBeacon(context, true);
        }
        if (PermissionFlags.isGeoareaStarted(context)) {
            PermissionFlags.setStartPermissionsGeoarea(context, true);
        }
        if (PermissionFlags.isWifiStarted(context)) {
            PermissionFlags.setStartPermissionsWifi(context, true);
        }
    }

    /**
     * A location provider change either stops geo areas under remote stop, or calls
     * refreshGeoArea. rePasteGeoArea makes the same choice but calls updateGeoArea instead.
     */
    private void locationProviderChanged(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, GeoAreaManager.class);
                    if (PermissionFlags.isRemoteStopGeoarea(context)) {
                        GeoAreaManager.getInstance();
                        GeoAreaManager.stop(context);
                    } else {
                        GeoAreaManager.getInstance().refreshGeoArea(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(GeoAreaManager.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToGeoAreaThread(task);
    }

    private void updateScheduleManagerRun(final Context context) {
        executeBatchScheduler(context);
    }

    /**
     * The daily batch completion redoes push registration.
     */
    private void onDateBatchTaskCompletedAction(final Context context) {
        resetGCMRegistrationID(context);
    }

    private void resetGCMRegistrationID(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // With this meta-data flag set, the stored registration id is cleared to null,
                // user input is sent, and registration is skipped. Otherwise registerGcm runs.
                if (AppMetaData.isDisuseGcmFlag(context)) {
                    CommonDataStore.saveGcmRegistrationId(context, null);
                    final UserInputRequest request = new UserInputRequest(context);
                    request.sendUserInput();
                    return;
                }
                GcmRegistrationHelper.registerGcm(context);
            }
        };
        // Runs on the notification thread, whether from the daily batch or from a package
        // replacement.
        HandlerThreadPool.getInstance(context).postToNotificationThread(task);
    }

    /**
     * The three-hour batch completion reapplies geo areas.
     */
    private void onThreeHourBatchTaskCompletedAction(final Context context) {
        rePasteGeoArea(context);
    }

    private void rePasteGeoArea(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, GeoAreaManager.class);
                    if (PermissionFlags.isRemoteStopGeoarea(context)) {
                        GeoAreaManager.getInstance();
                        GeoAreaManager.stop(context);
                    } else {
                        // Uses updateGeoArea, where the provider-change path uses refreshGeoArea.
                        // Keep the remote-stop branch the same as in locationProviderChanged.
                        GeoAreaManager.getInstance().updateGeoArea(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(GeoAreaManager.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToGeoAreaThread(task);
    }

    /**
     * Reached only when Bluetooth turns on.
     */
    private void bluetoothStateChanged(final Context context) {
        setUpBeaconDetection(context);
    }

    private void setUpBeaconDetection(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, BeaconDetector.class);
                    // A remote stop stops beacon detection. Otherwise it is restarted, without the
                    // started or service checks that the alarm handlers make.
                    if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconManager.getInstance().stop(context);
                    } else {
                        BeaconManager.getInstance().restart(context);
                    }
                } catch (Exception e) {
                    // Exceptions here go only to Logger. NoClassDefFoundError is not caught in
                    // this task.
                    e.getMessage();
                    Logger.logError();
                } finally {
                    WakeLockManager.releaseWakeLock(BeaconDetector.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToBeaconThread(task);
    }

    private void startBeaconDetectionRun(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, BeaconDetector.class);
                    // Detection runs only when beacon has started, there is no remote stop, and
                    // the service has started. If any one of these checks fails, the manager is
                    // stopped instead, so a stale alarm cannot keep detection going.
                    if (!PermissionFlags.isBeaconStarted(context)) {
                        BeaconManager.getInstance().stop(context);
                        return;
                    }
                    if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconManager.getInstance().stop(context);
                        return;
                    }
                    if (PermissionFlags.isServiceStarted(context)) {
                        final BeaconDetector detector = new BeaconDetector();
                        try {
                            // Detection errors are reported here. Failures before this point are
                            // caught by the outer handlers.
                            detector.detect(context);
                        } catch (Exception e) {
                            ErrorReporter.report(context, ExceptionConverter.wrap(e));
                        }
                    } else {
                        BeaconManager.getInstance().stop(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(BeaconDetector.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToBeaconThread(task);
    }

    /**
     * Same gating as startBeaconDetectionRun but calls detectAtInterval. If the gate changes in
     * one of these methods, it should change in both.
     */
    private void startBeaconDetectIntervalRun(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, BeaconDetector.class);
                    if (!PermissionFlags.isBeaconStarted(context)) {
                        BeaconManager.getInstance().stop(context);
                        return;
                    }
                    if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconManager.getInstance().stop(context);
                        return;
                    }
                    if (PermissionFlags.isServiceStarted(context)) {
                        final BeaconDetector detector = new BeaconDetector();
                        try {
                            // Detection errors are reported here. The outer handlers catch
                            // failures from the checks above.
                            detector.detectAtInterval(context);
                        } catch (Exception e) {
                            ErrorReporter.report(context, ExceptionConverter.wrap(e));
                        }
                    } else {
                        BeaconManager.getInstance().stop(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(BeaconDetector.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToBeaconThread(task);
    }

    private void wifiDetectionAction(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    lock = WakeLockManager.acquireWakeLock(context, PPWifiScanService.class);
                    // Under remote stop, control goes to SdkManager.startWifiScan, just as
                    // updateWiFiDetect does. Otherwise the ScanController alarm handler runs.
                    if (PermissionFlags.isRemoteStopWifi(context)) {
                        SdkManager.getInstance().startWifiScan(context);
                    } else {
                        ScanController.getInstance().onAlarmTimeEvent(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(PPWifiScanService.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToWifiThread(task);
    }

    private void reAccessAppConfigAction(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    // The wake lock is keyed by AppConfigScheduler, so it is a different lock from
                    // the beacon, Wi-Fi and geo area ones.
                    lock = WakeLockManager.acquireWakeLock(context, AppConfigScheduler.class);
                    // Both values are read before scheduleDailyConfigAlarm. The polygon flag is
                    // read again after that call, so a change made during the call is noticed.
                    final boolean isGeoareaPolygonEnabled = AppConfigStore.isGeoareaPolygonEnabled(context);
                    final boolean isReachedGeoareaLimit = AppConfigScheduler.getInstance(context).isGeoAreaDetectLimitReached();
                    AppConfigScheduler.getInstance(context).scheduleDailyConfigAlarm();
                    final boolean isGeoareaPolygonEnabledAfterRequest = AppConfigStore.isGeoareaPolygonEnabled(context);
                    // A reached limit starts geo areas whether or not the polygon flag changed.
                    // Otherwise geofences are rebuilt only when the flag changed. For example,
                    // false before and true after, with the limit not reached, calls
                    // refreshGeofences(true). Unchanged values do nothing.
                    if (isReachedGeoareaLimit) {
                        GeoAreaManager.getInstance().start(context);
                    } else if (isGeoareaPolygonEnabled != isGeoareaPolygonEnabledAfterRequest) {
                        GeofenceManager.getInstance(context).refreshGeofences(isGeoareaPolygonEnabledAfterRequest);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    Logger.logError();
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(AppConfigScheduler.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    private void otherAction(final Context context) {
        executeBatchScheduler(context);
    }

    /**
     * Runs the batches now. updateBatchAlarm is the method that schedules the next batch alarm.
     */
    private void executeBatchScheduler(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                BatchScheduler.getInstance(context).runBatches();
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    private void resetAppConfigAlarm(final Context context) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Sets the config alarm from the current time. It is used after boot and after
                // package replacement.
                AppConfigScheduler.getInstance(context).scheduleConfigAlarmNow();
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }

    private void sendLogAdjustmentAlarm(final Context context, final String sendLogType, final long sendLogID) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Remote stop is checked when the task runs on the main thread, not when the alarm
                // arrived. A stop set in between drops the send.
                if (PermissionFlags.isRemoteStopPpsdk(context)) return;
                RequestManager.getInstance(context).requestWithLogId(sendLogType, sendLogID);
            }
        };
        HandlerThreadPool.getInstance(context).postToMainThread(task);
    }
}
