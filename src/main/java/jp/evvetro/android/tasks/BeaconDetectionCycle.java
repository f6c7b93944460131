package jp.evvetro.android.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.alarm.BeaconAlarmScheduler;
import jp.evvetro.android.obfuscated.beacon.BeaconDetector;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;

/**
 * Starts and stops the beacon detection cycle (BeaconDetector, driven by BeaconAlarmScheduler).
 */
public final class BeaconDetectionCycle {

    /**
     * Arms the first detect alarm one interval (SettingsStore.getIntervalTime) from now, when
     * Bluetooth LE is available and on. BeaconManager stores the start flag, which the alarm's
     * receiver checks, only after this returns; an alarm due now could find it unset and end the
     * cycle.
     *
     * @return true if detection was started
     */
    public static boolean start(Context context) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth. All three checks must pass
        // before any alarm is armed.
        if (adapter == null || !adapter.isEnabled()
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // The interval is in seconds. For example, 5 gives now + 5000 ms.
        BeaconAlarmScheduler.getInstance().scheduleDetectAlarm(context, System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(SettingsStore.getIntervalTime(context)));
        return true;
    }

    /**
     * Stops detection: cancels the alarms, stops the scan and ends every open visit, which also
     * deletes both session files.
     *
     * @return always true
     */
    public static boolean stop(Context context) {
        // Alarms are cancelled before the scan stops, so no detect alarm can start a new scan
        // afterwards.
        BeaconAlarmScheduler.getInstance().cancelAlarms(context);
        BeaconDetector.stopScan();
        BeaconScanHandler.reportStoredVisits(context);
        return true;
    }
}
