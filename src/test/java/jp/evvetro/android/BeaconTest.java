package jp.evvetro.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.evvetro.android.obfuscated.dbaccess.BeaconDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.stubs.server.PpBeaconAuth;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * Beacon detection as a host app and a device drive it: the stand-in server serves the beacon
 * lists (stubs/data, plus a second iBeacon ..._1_20 with tag t2), scan records are fed to the LE
 * scan callback the SDK registers, and the SDK's alarms are fired by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Beacon IDs take the form uuid_major_minor, the form splitKey accepts.
     */
    static final String UUID_TEXT = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
    static final String IBEACON = UUID_TEXT + "_1_2";
    /**
     * IBEACON's ID is a prefix of this one.
     */
    static final String AISLE = UUID_TEXT + "_1_20";

    /**
     * The SDK's alarm schedulers keep the AlarmManager of the first context they get, as in one
     * app process; each test here has a new Application, so alarms are looked for in the first's.
     */
    static AlarmManager alarmManager;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener adds from broadcast delivery while the test thread reads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Saved so tearDown can undo twoHoursPass.
     */
    final TimeZone zone = TimeZone.getDefault();
    VendorServer server;
    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start(data(), 0);
        // Points the SDK at the local server's URL.
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        if (alarmManager == null) {
            alarmManager = app.getSystemService(AlarmManager.class);
        }
        // The AlarmManager is shared across tests, so alarms left by an earlier test are cleared
        // first.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // BeaconDetectionCycle.start needs an adapter that is present and enabled, plus the LE
        // feature. Otherwise it arms nothing.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        IntentFilter filter = new IntentFilter("jp.evvetro.android.BEACON");
        filter.addAction("jp.evvetro.android.BEACON_TAG");
        app.registerReceiver(new PPBeaconListener() {
            public void onBeaconArrive(Context c, PPiBeaconVisit v) { events.add("arrive " + v.getPPiBeacon().getBeaconID()); }
            public void onBeaconSighting(Context c, PPiBeaconVisit v) { events.add("sighting " + v.getPPiBeacon().getBeaconID()); }
            public void onBeaconDepart(Context c, PPiBeaconVisit v) { events.add("depart " + v.getPPiBeacon().getBeaconID()); }
            public void onBeaconTagArrive(Context c, PPiBeaconTagVisit v) { events.add("tagArrive " + v.getPPiBeaconTag().getTagId()); }
            public void onBeaconTagSighting(Context c, PPiBeaconTagVisit v) { events.add("tagSighting " + v.getPPiBeaconTag().getTagId()); }
            public void onBeaconTagDepart(Context c, PPiBeaconTagVisit v) { events.add("tagDepart " + v.getPPiBeaconTag().getTagId()); }
        }, filter);
        PPSettingsManager.setSendLogBeaconStart(app, 0);
        PPSettingsManager.setSendLogBeaconArrive(app, 0);
        PPSettingsManager.setSendLogBeaconSighting(app, 0);
        PPSettingsManager.setSendLogBeaconDepart(app, 0);
        final String[] result = {null};
        PPSDKManager.serviceStartWithAppId(app, "test-app-key", new PPSDKManagerListener() {
            public void onSuccessServiceStart() { result[0] = "started"; }
            public void onFailureServiceStart(int statusCode) { result[0] = "failed " + statusCode; }
        });
        // Waits for both the callback and the device token.
        waitFor(() -> result[0] != null && PPSDKManager.getDeviceToken(app) != null);
        assertEquals("started", result[0]);
        // The start goes on after its callback: its push registration on the SDK's main thread and
        // its first location on the geo-area thread each hold a wake lock, which the tests look at.
        GeoTest.settle(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    @Test
    public void startBeaconDetectionArmsTheScanCycleAndLogsTheStart() throws Exception {
        long before = System.currentTimeMillis();
        PPSDKManager.startBeaconDetection(app);
        waitFor(() -> PPSDKManager.isBeaconStarted(app) && !alarms("beacon_detect_alarm").isEmpty());
        assertTrue(PPSDKManager.isBeaconStarted(app));
        // The first scan starts one interval (5 s by default) later.
        assertArmed("beacon_detect_alarm", before);

        before = System.currentTimeMillis();
        fire("beacon_detect_alarm");
        // The scan runs for the execution time (5 s by default), and its wake lock is released.
        waitFor(() -> !alarms("beacon_interval_alarm").isEmpty() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        // Exactly one LE scan callback is registered per scan.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertArmed("beacon_interval_alarm", before);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // fire removed the detect alarm, and it is not armed again until the interval alarm fires.
        assertTrue(alarms("beacon_detect_alarm").isEmpty());

        before = System.currentTimeMillis();
        fire("beacon_interval_alarm");
        waitFor(() -> !alarms("beacon_detect_alarm").isEmpty());
        // The interval alarm ends the scan and arms the next detect, so the two alarms alternate.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertArmed("beacon_detect_alarm", before);

        assertLogs("cp_type=ibeacon_proximity&cp_proximity=servicestart");
    }

    @Test
    public void anIBeaconArrivesIsSightedAndDepartsWithItsTag() throws Exception {
        seenThenGone(iBeacon(2), IBEACON, "t1", "ibeacon");
        // The stored beacon keeps the list's coordinates.
        BeaconData stored = BeaconDbAccess.getBeaconData(app, UUID_TEXT, "1", "2", IBEACON);
        assertEquals(35.681236, stored.latitude, 1e-9);
        assertEquals(139.767125, stored.longitude, 1e-9);
    }

    @Test
    public void aPpBeaconArrivesIsSightedAndDepartsWithItsTag() throws Exception {
        seenThenGone(PpBeaconAuth.buildScanRecord("0A1B2C3D", "fedcba9876543210fedcba9876543210", 80),
                "000123", "p1", "ppbeacon");
        assertLogs("cp_batterylevel=80");
        PpBeacon stored = BeaconDatabaseOps.loadBeacon(app, "000123");
        assertEquals(35.681236, stored.latitude, 1e-9);
        assertEquals(139.767125, stored.longitude, 1e-9);
    }

    @Test
    public void stopBeaconDetectionCancelsTheAlarmsAndDepartsTheOpenVisits() throws Exception {
        startScanning();
        scan(iBeacon(2), -60);
        waitFor(() -> events.size() >= 2);
        PPSDKManager.stopBeaconDetection(app);
        waitFor(() -> events.size() >= 4 && !PPSDKManager.isBeaconStarted(app));
        // Each open visit departs, the beacon before its tag.
        assertEquals(asList("arrive " + IBEACON, "tagArrive t1", "depart " + IBEACON, "tagDepart t1"), events);
        assertFalse(PPSDKManager.isBeaconStarted(app));
        assertTrue(alarms("beacon_detect_alarm").isEmpty() && alarms("beacon_interval_alarm").isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertLogs("cp_type=ibeacon_proximity&cp_proximity=depart&cp_id=" + IBEACON,
                "cp_type=ibeacon_tag_proximity&cp_proximity=depart&cp_tag_id=t1");
    }

    @Test
    public void anUnknownBeaconChangesNothing() throws Exception {
        startScanning();
        // Index 9 is the first UUID byte. Changing it from 0x5A to 0x5B gives a UUID that is not
        // in the list.
        scan(ByteBuffer.wrap(iBeacon(2)).put(9, (byte) 0x5B).array(), -60);
        // A PP beacon that is not in the list must not cause an auth request.
        scan(PpBeaconAuth.buildScanRecord("0BADBEEF", "fedcba9876543210fedcba9876543210", 80), -60);
        scan(iBeacon(2), -60);
        waitFor(() -> events.size() >= 2);
        PPSDKManager.stopBeaconDetection(app);
        waitFor(() -> events.size() >= 4);
        // Lets any late broadcast arrive before the event list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("arrive " + IBEACON, "tagArrive t1", "depart " + IBEACON, "tagDepart t1"), events);
        for (String request : server.getRequests()) {
            assertFalse(request, request.contains("ppbeaconauth"));
        }
    }

    /**
     * ..._1_2 is a prefix of ..._1_20: each keeps its own visit session, and the depart of one
     * ends only its own tag session.
     */
    @Test
    public void beaconIdsThatPrefixAnotherKeepTheirOwnSessions() throws Exception {
        startScanning();
        scan(iBeacon(20), -60);
        scan(iBeacon(2), -60);
        waitFor(() -> events.size() >= 4);
        assertEquals(asList("arrive " + AISLE, "tagArrive t2", "arrive " + IBEACON, "tagArrive t1"), events);

        // With the clock moved and the depart threshold raised, the -90 sighting departs IBEACON
        // at once. AISLE is not scanned again, so it stays open until stop.
        PPSettingsManager.setDepartRSSIThreshold(app, -70);
        twoHoursPass();
        scan(iBeacon(2), -90);
        waitFor(() -> events.size() >= 6);
        assertEquals(asList("depart " + IBEACON, "tagDepart t1"), events.subList(4, events.size()));

        PPSDKManager.stopBeaconDetection(app);
        waitFor(() -> events.size() >= 8);
        assertEquals(asList("depart " + AISLE, "tagDepart t2"), events.subList(6, events.size()));
    }

    /**
     * A sighting log (visit) is created when the creation interval has passed since the visit
     * session's last one, at every sighting with 0; the host hears of every sighting.
     */
    @Test
    public void sightingLogsFollowTheCreationInterval() throws Exception {
        PPSettingsManager.setCreateLogBeaconSighting(app, 0);
        startScanning();
        for (int i = 0; i < 3; i++) {
            scan(iBeacon(2), -60);
        }
        waitFor(() -> events.size() >= 6);
        // The beacon thread must have logged the earlier sightings before the setting changes.
        scansDone();
        // The fourth sighting falls within 3600 s of the last visit log, so it creates none. The
        // visit logs are the two from scans 2 and 3, hence the count of 2 below.
        PPSettingsManager.setCreateLogBeaconSighting(app, 3600);
        scan(iBeacon(2), -60);
        waitFor(() -> events.size() >= 8);
        assertEquals(asList("sighting " + IBEACON, "tagSighting t1"), events.subList(6, events.size()));
        scansDone();

        // Sends until no unsent visit item is left.
        waitFor(() -> {
            fire("send_log_alarm");
            return SendLogDatabaseOps.loadItemsByType(app, "visit") == null;
        });
        for (String visit : asList("cp_proximity=visit&cp_id=" + IBEACON + "&", "cp_proximity=visit&cp_tag_id=t1&")) {
            assertEquals(server.getLogLines().toString(), 2, server.getLogLines().stream().filter(line -> line.contains(visit)).count());
        }
    }

    /** Arrive and sighting while the beacon is seen; after it is gone, the interval alarm departs it. */
    void seenThenGone(byte[] record, String id, String tag, String type) throws Exception {
        startScanning();
        scan(record, -60);
        // The first scan arrives and the second is a sighting.
        scan(record, -60);
        waitFor(() -> events.size() >= 4);
        assertEquals(asList("arrive " + id, "tagArrive " + tag, "sighting " + id, "tagSighting " + tag), events);

        twoHoursPass();
        // Once every stored time is two hours old, the interval alarm departs the beacon.
        fire("beacon_interval_alarm");
        waitFor(() -> events.size() >= 6);
        assertEquals(asList("depart " + id, "tagDepart " + tag), events.subList(4, events.size()));
        for (String proximity : asList("arrive", "visit", "depart")) {
            // The trailing "&" keeps an ID from matching a longer ID it is a prefix of.
            assertLogs("cp_type=" + type + "_proximity&cp_proximity=" + proximity + "&cp_id=" + id + "&",
                    "cp_type=" + type + "_tag_proximity&cp_proximity=" + proximity + "&cp_tag_id=" + tag + "&");
        }
    }

    void startScanning() throws Exception {
        PPSDKManager.startBeaconDetection(app);
        waitFor(() -> PPSDKManager.isBeaconStarted(app) && !alarms("beacon_detect_alarm").isEmpty());
        fire("beacon_detect_alarm");
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /** Waits until the SDK's beacon thread is done with the scans so far: it logs a visit after its broadcast. */
    void scansDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The Runnable runs only after the work already queued on that thread.
        HandlerThreadPool.getInstance(app).postToBeaconThread(done::countDown);
        waitFor(() -> done.getCount() == 0);
    }

    /** The Apple iBeacon frame of UUID_TEXT, major 1 and the given minor, after the AD flags. */
    static byte[] iBeacon(int minor) {
        UUID uuid = UUID.fromString(UUID_TEXT);
        // 02 01 06 is the AD flags element. Then comes a 26-byte manufacturer element: Apple
        // company ID 0x004C (little-endian), iBeacon type 0x02 with length 0x15, the 16-byte UUID,
        // major, minor and a -59 dBm tx power. That makes 30 bytes in all.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
    }

    void scan(byte[] record, int rssi) {
        // Every record comes from the same device address; beacons are told apart by record
        // content only.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
    }

    /**
     * The SDK reads the wall clock, which Robolectric does not move, and its session files keep
     * local times without a zone: moving the zone two hours east makes every stored time two
     * hours old, past the depart decision time (at least 60 s). tearDown restores the zone.
     */
    void twoHoursPass() {
        // For example, a +9 h zone becomes +11 h.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 7200000, "later"));
    }

    /** The only alarm of the action is due 5 s (the default interval and execution time) after before. */
    void assertArmed(String action, long before) {
        List<ScheduledAlarm> armed = alarms(action);
        assertEquals(1, armed.size());
        long due = armed.get(0).getTriggerAtMs();
        // The alarm must fall between before + 5000 and now + 5000.
        assertTrue(due + " " + before, before + 5000 <= due && due <= System.currentTimeMillis() + 5000);
    }

    List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms are matched by the action of their saved intent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    void fire(String action) {
        for (ScheduledAlarm alarm : alarms(action)) {
            // The alarm is cancelled before sending, so it is no longer listed, and a re-armed
            // alarm shows up as new.
            alarmManager.cancel(alarm.operation);
            try {
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        }
        // Delivers the broadcasts the alarm caused.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the pending log sends until every part appears in a line the log server received. */
    void assertLogs(String... parts) throws Exception {
        waitFor(() -> {
            fire("send_log_alarm");
            for (String part : parts) {
                if (server.getLogLines().stream().noneMatch(line -> line.contains(part))) {
                    return false;
                }
            }
            return true;
        });
        // waitFor gives up without failing, so the condition is asserted again here.
        for (String part : parts) {
            assertTrue(part + " in " + server.getLogLines(), server.getLogLines().stream().anyMatch(line -> line.contains(part)));
        }
    }

    /** stubs/data with a second iBeacon of the same UUID, ..._1_20, tagged t2. */
    File data() throws Exception {
        Path from = new File("stubs/data").toPath();
        Path to = tmp.newFolder("data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (!Files.isDirectory(path)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target);
                }
            }
        }
        Path list = to.resolve("s3/beacon/beacon_list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(list), StandardCharsets.UTF_8));
        json.getJSONArray("tags").put(new JSONObject().put("id", "t2").put("name", "Aisle"));
        // The entry is copied through toString so the first beacon stays as it was. The copy keeps
        // the UUID and major and takes minor 20.
        JSONObject aisle = new JSONObject(json.getJSONArray("data").getJSONObject(0).toString());
        json.getJSONArray("data").put(aisle.put("name", "Aisle beacon").put("beacon_minor", "20")
                .put("beacon_tags", new JSONArray().put("t2")));
        Files.write(list, json.toString().getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 50 ms each, about 15 s. On timeout it returns without failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
