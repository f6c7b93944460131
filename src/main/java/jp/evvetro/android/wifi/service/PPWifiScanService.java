package jp.evvetro.android.wifi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.obfuscated.dbaccess.LocalCache;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.session.TagType;
import jp.evvetro.android.obfuscated.settings.ScanController;
import jp.evvetro.android.obfuscated.settings.SettingsSnapshot;
import jp.evvetro.android.obfuscated.util.LocationHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.obfuscated.util.WifiScanner;
import jp.evvetro.android.obfuscated.wifi.WifiDataProcessor;
import jp.evvetro.android.obfuscated.wifi.WifiEntry;
import jp.evvetro.android.tasks.HandlerThreadPool;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * Wi-Fiスキャンサービス.
 * Each start (plain, or from the alarm with the "command" extra) runs one pass on the Wi-Fi
 * thread: the last scan results are matched against the registered Wi-Fi list, handed to the
 * processor, a fresh scan is requested and the next pass is set as an alarm to
 * PPScheduleReceiver. The loop ends once Wi-Fi detection is stopped or remotely stopped.
 */
public final class PPWifiScanService extends Service {
    /**
     * Kept across passes (and service instances), so the per-Wi-Fi timestamps survive between
     * ticks.
     */
    private static WifiDataProcessor processor = null;

    /**
     * Started, never bound.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a system restart) runs a pass like any other start.
        final Context context = getApplicationContext();
        // The pass runs on the Wi-Fi thread, so onStartCommand returns at once.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock lock = null;
                try {
                    // The wake lock is held for the whole pass and released in finally. If
                    // acquiring it threw, release is given null.
                    lock = WakeLockManager.acquireWakeLock(context, PPWifiScanService.class);
                    processScan(context);
                } catch (Exception e) {
                    // Any exception is reported here instead of escaping the thread.
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(PPWifiScanService.class, lock);
                }
            }
        };
        HandlerThreadPool.getInstance(context).postToWifiThread(runnable);
        // The system does not restart a killed service; the alarm to PPScheduleReceiver brings the
        // next pass.
        return START_NOT_STICKY;
    }

    /**
     * The system may destroy an idle service; the alarm loop then goes on. Only a stopped
     * detection cancels the alarm and drops the processor.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Context context = getApplicationContext();
        // Only the started flag is checked here. The remote-stop flags are handled at the start of
        // each pass.
        if (!ScanController.getInstance().getSnapshot(context).wifiStarted) {
            cancelAlarm(context);
            processor = null;
        }
    }

    private void processScan(Context context) {
        SettingsSnapshot snapshot = ScanController.getInstance().getSnapshot(context);
        // Any one of the three conditions ends the loop. The alarm is cancelled, the processor is
        // dropped along with its per-Wi-Fi timestamps, and the service stops.
        if (!snapshot.wifiStarted || PermissionFlags.isRemoteStopWifi(context)
                || PermissionFlags.isRemoteStopPpsdk(context)) {
            cancelAlarm(context);
            processor = null;
            stopSelf();
            return;
        }
        long now = System.currentTimeMillis();

        // Scan results by BSSID in lower case, since the stored BSSIDs match ignoring case.
        List<ScanResult> scanResults = WifiScanner.getScanResults(context);
        ArrayList<String> bssids = null;
        HashMap<String, ScanResult> resultMap = new HashMap<String, ScanResult>();
        if (scanResults != null) {
            bssids = new ArrayList<String>();
            for (ScanResult result : scanResults) {
                if (result != null && result.BSSID != null) {
                    bssids.add(result.BSSID);
                    // The BSSIDs keep their original case for the lookup. If two results differ
                    // only in case, the later one wins in the map.
                    resultMap.put(result.BSSID.toLowerCase(Locale.US), result);
                }
            }
        }

        // A null map (no scan results or a database failure) skips the pass, so open sessions
        // are not ended for lack of data.
        HashMap<String, LocationEntry> locations = LocalCache.getLocations(context, bssids);
        if (locations != null) {
            HashMap<String, WifiEntry> wifiMap = new HashMap<String, WifiEntry>();
            HashMap<String, String> wifiInfo = new HashMap<String, String>();
            for (Map.Entry<String, LocationEntry> entry : locations.entrySet()) {
                LocationEntry location = entry.getValue();
                // Registered Wi-Fis without a BSSID, or not in this scan, stay out of wifiMap, so
                // the processor sees only those seen now.
                ScanResult result = (location.bssid != null)
                        ? resultMap.get(location.bssid.toLowerCase(Locale.US)) : null;
                if (result != null) {
                    wifiMap.put(entry.getKey(), new WifiEntry(entry.getKey(), location, result.level));
                    // Keyed by the stored BSSID's case. The rssi is a decimal string; for example,
                    // -67 gives "-67".
                    wifiInfo.put(location.bssid, String.valueOf(result.level));
                }
            }
            // The static field is read once. The processor is created on the first pass that has
            // data.
            WifiDataProcessor wifiDataProcessor = processor;
            if (wifiDataProcessor == null) {
                wifiDataProcessor = new WifiDataProcessor(context);
                processor = wifiDataProcessor;
            }
            // The same now is used for processing, the detect log and the next alarm.
            wifiDataProcessor.process(context, wifiMap, now);

            // Detect log: the registered Wi-Fis seen in this pass (BSSID -> rssi), the time in
            // ms as in the visit logs, and the best known location as "latitude,longitude".
            if (snapshot.wifiCreateSendDetectLog && !wifiInfo.isEmpty()) {
                Location best = LocationHelper.getBestLocation(context);
                // For example, "35.681236,139.767125". The location is null when none is known.
                String detectLocation = (best != null)
                        ? best.getLatitude() + "," + best.getLongitude() : null;
                ErrorReporter.reportWifiDetect(context, wifiInfo, String.valueOf(now), detectLocation);
            }
        }

        // Fresh results for the next pass; getScanResults only reads the last ones.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // The result of startScan is not checked. Without permission the SecurityException
                // is only logged, and the pass goes on to set the next alarm.
                wifiManager.startScan();
            }
        } catch (SecurityException e) {
            Logger.logSecurityException();
        }

        // Departures need passes at the high interval, so it is used while any Wi-Fi session is
        // open; otherwise the low one.
        boolean hasSessions = !SessionManager.getInstance().getSessions(context, TagType.WIFI).isEmpty();
        // The interval is in seconds. For example, 60 gives now + 60000 ms.
        long interval = hasSessions ? snapshot.wifiHighScanInterval : snapshot.wifiLowScanInterval;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any earlier alarm of this action is removed before the new one is set, so passes do not
        // pile up.
        alarmManager.cancel(createPendingIntent(context));
        alarmManager.set(AlarmManager.RTC_WAKEUP, now + interval * 1000L, createPendingIntent(context));
    }

    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent(context));
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction("jp.evvetro.android.wifi.receiver.ALARM_ACTION");
        // Request code 0 and this action identify the Wi-Fi alarm for both set and cancel.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
