package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.ByteBuffer;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Stream;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.stubs.server.PpBeaconAuth;
import jp.evvetro.android.stubs.server.VendorServer;

/** Beacon detection started, an iBeacon and a PP beacon (stubs/data) seen and then gone, stopped. */
final class ExampleBeacon {

    static void run(Application app, VendorServer server) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Zero for arrive, sighting and depart logs. waitForLogs then fires the send alarm until
        // the lines reach the server.
        PPSettingsManager.setSendLogBeaconArrive(app, 0);
        PPSettingsManager.setSendLogBeaconSighting(app, 0);
        PPSettingsManager.setSendLogBeaconDepart(app, 0);
        PPSDKManager.startBeaconDetection(app);
        ExampleHostApp.waitFor(() -> PPSDKManager.isBeaconStarted(app));
        HostListeners.print("startBeaconDetection -> isBeaconStarted " + PPSDKManager.isBeaconStarted(app));
        // The LE scan begins only from this alarm. The wait below holds until the SDK has
        // registered its scan callback.
        fire(app, "beacon_detect_alarm");
        ExampleHostApp.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Flags, then Apple's iBeacon frame: UUID 5A4BCFCE-174E-4BAC-A814-092E77F6B7E5, major 1, minor 2.
        byte[] iBeacon = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(0x5A4BCFCE174E4BACL).putLong(0xA814092E77F6B7E5L).putInt(0x00010002).put((byte) -59).array();
        byte[] ppBeacon = PpBeaconAuth.buildScanRecord("0A1B2C3D", "fedcba9876543210fedcba9876543210", 80);
        // Each record goes in twice, so every beacon is seen once more after its arrival.
        for (byte[] record : new byte[][] {iBeacon, ppBeacon, iBeacon, ppBeacon}) {
            // getSingleLeScanCallback expects the one callback registered after the detect alarm.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
        }
        // 9 beacon lines before anything departs. The wait at 53 asks for 13, so 4 more lines come
        // from the departures.
        waitForLogs(app, server, 9);
        // Both are gone. Robolectric does not move the clock the SDK reads, but the SDK keeps local
        // times without a zone: two hours east, its visits are two hours old when the scan ends.
        TimeZone zone = TimeZone.getDefault();
        // 7200000 ms is 2 h. The offset is read at the current time, so daylight saving is already
        // in it; SimpleTimeZone then keeps it fixed.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 7200000, "later"));
        fire(app, "beacon_interval_alarm");
        waitForLogs(app, server, 13);
        // Put back so the later parts read unshifted local times.
        TimeZone.setDefault(zone);
        // Keeps only the text after cp_type= up to &cp_sessionid. Sorting keeps the output the
        // same whatever order the sends took.
        server.getLogLines().stream().filter(l -> l.contains("beacon")).map(l -> l.replaceAll(".*cp_type=|&cp_sessionid.*", ""))
                .sorted().forEach(l -> HostListeners.print("log " + l));
        PPSDKManager.stopBeaconDetection(app);
        ExampleHostApp.waitFor(() -> !PPSDKManager.isBeaconStarted(app));
        HostListeners.print("stopBeaconDetection -> isBeaconStarted " + PPSDKManager.isBeaconStarted(app)
                + ", beacon alarms " + alarms(app, "beacon_").count());
    }

    /** Log sends wait for their alarms; these go off until n beacon log lines reach the server. */
    static void waitForLogs(Application app, VendorServer server, int n) throws InterruptedException {
        // fire always returns true, so each poll sets off any pending send alarm before counting.
        // After about 15 s waitFor gives up without failing.
        ExampleHostApp.waitFor(() -> fire(app, "send_log_alarm")
                && server.getLogLines().stream().filter(l -> l.contains("beacon")).count() >= n);
    }

    /** The device's AlarmManager: the pending alarms of an action, and fire sets them off. */
    static Stream<ScheduledAlarm> alarms(Application app, String action) {
        // A prefix match: "beacon_" takes in both the detect and the interval alarm.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action));
    }

    /**
     * Each alarm is cancelled before its intent is broadcast, so it is not fired twice and the SDK
     * can schedule it again. Always true, so it can lead an && in a wait condition.
     */
    static boolean fire(Application app, String action) {
        alarms(app, action).forEach(alarm -> {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        });
        return true;
    }
}
