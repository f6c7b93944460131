package jp.evvetro.android.obfuscated.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.alarm.BeaconAlarmScheduler;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.tasks.BeaconScanHandler;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * Bluetooth LE scan of the beacon detection cycle. The detect alarm starts a scan and arms the
 * interval alarm for the end of the scan window (SettingsStore.getExecutionTime seconds). The
 * interval alarm stops the scan, sends the visits whose decision time has passed and arms the next
 * detect alarm SettingsStore.getIntervalTime seconds later. Each alarm makes a new instance, so
 * the running scan's callback is held statically.
 */
public final class BeaconDetector {
    private static BluetoothAdapter.LeScanCallback sScanCallback = null;

    /**
     * With Bluetooth off the cycle ends here; turning it on restarts it through
     * BeaconManager.restart.
     */
    public void detect(Context context) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        // A scan left running by an earlier detect is stopped first. Otherwise sScanCallback would
        // be overwritten, and nothing could then stop that scan.
        stopScan();
        // The callback keeps only the application context, so the scan does not hold the caller's
        // context for as long as it runs.
        final Context appContext = context.getApplicationContext();
        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // handleScan may make HTTP requests, so it runs on the beacon thread, after any
                // scan record posted before it.
                HandlerThreadPool.getInstance(appContext).postToBeaconThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BeaconScanHandler.handleScan(appContext, scanRecord, rssi);
                        } catch (Exception e) {
                            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
                        }
                    }
                });
            }
        };
        // This uses the same class lock as the static synchronized stopScan, so stopScan sees
        // either the old callback or the new one, never a partial state.
        synchronized (BeaconDetector.class) {
            sScanCallback = callback;
        }
        adapter.startLeScan(callback);
        // The interval alarm is armed only after the scan has started. With an execution time of
        // 10 seconds it fires 10,000 ms from now.
        BeaconAlarmScheduler.getInstance().scheduleIntervalAlarm(context, System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(SettingsStore.getExecutionTime(context)));
    }

    /**
     * Runs from the interval alarm. The next detect alarm is armed even when no scan was running,
     * so the cycle continues until detect finds Bluetooth off.
     */
    public void detectAtInterval(Context context) {
        stopScan();
        BeaconScanHandler.reportExpiredVisits(context);
        BeaconAlarmScheduler.getInstance().scheduleDetectAlarm(context, System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(SettingsStore.getIntervalTime(context)));
    }

    /**
     * Stops the running scan, if any.
     */
    public static synchronized void stopScan() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (sScanCallback != null && adapter != null) {
            adapter.stopLeScan(sScanCallback);
        }
        // The callback is cleared even when there is no adapter, so a later call never tries to
        // stop the same callback twice.
        sScanCallback = null;
    }
}
