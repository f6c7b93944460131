/*
 * Two Robolectric tests drive the SDK's static API. The first is one long scenario against a local
 * stub server: the permission request, the start, the scheduled alarms, the detection getters, a
 * forced batch run, the stop and a second start. It checks the alarm manager shadow, the server's
 * request log and the batch preferences. The second test calls the SDK's broadcasters directly and
 * checks that host listeners registered for each action get the matching callback once the
 * location permission and debug meta-data are in place. Helpers find the SDK's alarms by action
 * and poll the main looper until a condition holds, failing on timeout.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.evvetro.android.obfuscated.dispatch.BeaconBroadcaster;
import jp.evvetro.android.obfuscated.dispatch.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.dispatch.GeoAreaBroadcaster;
import jp.evvetro.android.obfuscated.dispatch.WifiBroadcaster;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/** SDK start and stop, the batch alarm, the host callbacks and the status getters. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * The action of the batch alarm; it is matched only on alarms aimed at PPScheduleReceiver.
     */
    static final String BATCH_ALARM = "jp.pp.android.schedulemanager.update.time";
    /**
     * Stub paths of the four lists. fetchedSince looks for a GET of each as a .gz, and the batch
     * run is expected to fetch all four plus the token, LISTS.length + 1 = 5 kinds of request.
     */
    static final String[] LISTS = {"geoarea/geoarea_list.json", "beacon/beacon_list.json", "beacon/ppbeacon_list.json", "wifi/wifi_list.json"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the SDK hands a listener; null until called. */
    static class Result implements PPSDKManagerListener {
        /**
         * Volatile because an SDK thread writes it while waitFor reads it on the test thread.
         */
        volatile String value;
        public void onSuccessServiceStart() { value = "started"; }
        public void onFailureServiceStart(int statusCode) { value = "failed " + statusCode; }
    }

    /**
     * One scenario, since the SDK's schedulers are process-wide and only the first start registers
     * the batches: the Activity form without permissions asks for them and does not start; the
     * Context form starts and schedules the batch and app-config alarms; the getters follow what
     * the SDK started; the batch alarm runs the due batches (the three-hour one fetches new
     * credentials and the changed lists); serviceStop stops it all; the Activity form with
     * permissions starts.
     */
    @Test
    public void startSchedulesBatchesTheAlarmRunsThemAndStopStops() throws Exception {
        // Copies the stub tree into the temporary folder. The root comes first with an empty
        // relative path, maps to data, which already exists, and is skipped. Files.copy on a
        // directory creates an empty directory, and because the walk goes top-down, parents exist
        // before their files. COPY_ATTRIBUTES keeps the stub files' modification times.
        File data = folder.newFolder("data");
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(Path.of("stubs/data").relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // The server and the system property are set before any SDK call, because the SDK reads
        // the server URL from that property.
        VendorServer server = VendorServer.start(data, 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // setup() takes the activity through create, start and resume, so it can request
            // permissions.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Result denied = new Result();
            // The storage permission is not granted yet, so the Activity form requests it with
            // PERMISSION_STORAGE_REQUEST_CODE. The later null check on denied shows that this form
            // did not start.
            PPSDKManager.serviceStartWithAppId(activity, "sdk-key", denied);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE, request.requestCode);
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            // Grants the permissions and turns on Bluetooth, Bluetooth LE, high-accuracy location
            // and GPS, so the later start and detection calls find them available.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

            Result started = new Result();
            // The Context form starts without asking for permissions.
            PPSDKManager.serviceStartWithAppId(app, "sdk-key", started);
            waitFor(() -> started.value != null);
            assertEquals("started", started.value);
            // The first start's task would have run before the second's on the SDK's one thread.
            assertNull(denied.value);
            assertTrue(PPSDKManager.isServiceStarted(app));
            // The batch alarm is awaited; the app-config alarm is checked once the batch alarm
            // exists.
            waitFor(() -> alarm(alarmManager, BATCH_ALARM) != null);
            assertNotNull(alarm(alarmManager, "app_config_request_alarm"));

            // Detection stays off after the start until each kind is started explicitly.
            assertFalse(PPSDKManager.isBeaconStarted(app) || PPSDKManager.isWifiStarted(app) || PPSDKManager.isGeoAreaStarted(app));
            PPSDKManager.startBeaconDetection(app);
            PPSDKManager.startWifiDetection(app);
            PPSDKManager.startGeofenceMonitoring(app);
            // Also waits for a device token, which push registration sets on its own.
            waitFor(() -> PPSDKManager.isBeaconStarted(app) && PPSDKManager.isWifiStarted(app)
                    && PPSDKManager.isGeoAreaStarted(app) && PPSDKManager.getDeviceToken(app) != null);
            assertTrue(PPSDKManager.isActiveNotification(app));

            // The lists change on the server and each batch last ran one period ago: a clock
            // change reschedules them as due, and the batch alarm runs them all.
            long now = System.currentTimeMillis();
            // Marks each list file as modified now, so the lists look changed on the server.
            for (String list : LISTS) {
                new File(data, "s3/" + list).setLastModified(now);
            }
            SharedPreferences lastRuns = app.getSharedPreferences("pp_batch_data", 0);
            // Stores each last run exactly one period back: 86400000 ms (24 hours) for the date
            // and feedback batches and 10800000 ms (3 hours) for the three-hour batch. As of now
            // every batch is due.
            lastRuns.edit().putLong("batch.date", now - 86400000L).putLong("batch.three.hour", now - 10800000L)
                    .putLong("batch.feedback", now - 86400000L).commit();
            // After ACTION_TIME_CHANGED the batch alarm's trigger time moves, which shows the SDK
            // has rescheduled.
            long head = alarm(alarmManager, BATCH_ALARM).triggerAtTime;
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            waitFor(() -> alarm(alarmManager, BATCH_ALARM).triggerAtTime != head);
            // The request count before the run, so fetchedSince looks only at this run's requests.
            int before = server.getRequests().size();
            // Sends the alarm's PendingIntent, as AlarmManager would when the alarm fires.
            alarm(alarmManager, BATCH_ALARM).operation.send();
            // The set can hold at most five entries, so reaching LISTS.length + 1 means the token
            // POST and all four list GETs were seen.
            waitFor(() -> fetchedSince(server, before).size() == LISTS.length + 1);
            // The date and feedback batches each record a run time at or after now.
            waitFor(() -> lastRuns.getLong("batch.date", 0) >= now && lastRuns.getLong("batch.feedback", 0) >= now);

            PPSDKManager.serviceStop(app);
            waitFor(() -> !PPSDKManager.isServiceStarted(app));
            // After the stop, all three detection getters report false.
            assertFalse(PPSDKManager.isBeaconStarted(app) || PPSDKManager.isWifiStarted(app) || PPSDKManager.isGeoAreaStarted(app));

            Result again = new Result();
            // The permissions are granted by now, so the Activity form starts without asking.
            PPSDKManager.serviceStartWithAppId(activity, "sdk-key", again);
            waitFor(() -> again.value != null);
            assertEquals("started", again.value);
        } finally {
            // Stops the server even when an assert fails.
            server.stop();
        }
    }

    /** Which of the token request and the list GETs the server saw since the given request. */
    static Set<String> fetchedSince(VendorServer server, int from) {
        // A set, so a repeated request counts once.
        Set<String> found = new HashSet<>();
        List<String> requests = server.getRequests();
        // from must not exceed the current request count, or subList throws.
        for (String request : requests.subList(from, requests.size())) {
            if (request.startsWith("POST /api/gettoken/")) {
                found.add("token");
            }
            for (String list : LISTS) {
                // Matches a GET whose path contains the list path followed by ".gz?", for example
                // /wifi/wifi_list.json.gz?.
                if (request.startsWith("GET ") && request.contains("/" + list + ".gz?")) {
                    found.add(list);
                }
            }
        }
        return found;
    }

    /**
     * Each broadcast action the SDK sends reaches the matching callback of a host listener; a
     * geo-area result needs the location permission and an error cause the debug meta-data.
     */
    @Test
    public void eachBroadcastReachesTheMatchingHostCallback() {
        Application app = RuntimeEnvironment.getApplication();
        // Not synchronized: the main looper delivers these broadcasts on the test thread.
        List<String> calls = new ArrayList<>();
        // Each listener is a receiver registered for its own actions; tag visits share a receiver
        // with the plain visits.
        app.registerReceiver(new PPBeaconListener() {
            public void onBeaconArrive(Context c, PPiBeaconVisit v) { calls.add("beaconArrive " + v.getBeaconSessionID()); }
            public void onBeaconSighting(Context c, PPiBeaconVisit v) { calls.add("beaconSighting " + v.getBeaconSessionID()); }
            public void onBeaconDepart(Context c, PPiBeaconVisit v) { calls.add("beaconDepart " + v.getBeaconSessionID()); }
            public void onBeaconTagArrive(Context c, PPiBeaconTagVisit v) { calls.add("beaconTagArrive " + v.getBeaconTagSessionID()); }
            public void onBeaconTagSighting(Context c, PPiBeaconTagVisit v) { calls.add("beaconTagSighting " + v.getBeaconTagSessionID()); }
            public void onBeaconTagDepart(Context c, PPiBeaconTagVisit v) { calls.add("beaconTagDepart " + v.getBeaconTagSessionID()); }
        }, filter("jp.evvetro.android.BEACON", "jp.evvetro.android.BEACON_TAG"));
        app.registerReceiver(new PPWifiListener() {
            public void onWifiArrive(Context c, PPWifiVisit v) { calls.add("wifiArrive " + v.getWifiSessionID()); }
            public void onWifiSighting(Context c, PPWifiVisit v) { calls.add("wifiSighting " + v.getWifiSessionID()); }
            public void onWifiDepart(Context c, PPWifiVisit v) { calls.add("wifiDepart " + v.getWifiSessionID()); }
            public void onWifiTagArrive(Context c, PPWifiTagVisit v) { calls.add("wifiTagArrive " + v.getWifiTagSessionID()); }
            public void onWifiTagSighting(Context c, PPWifiTagVisit v) { calls.add("wifiTagSighting " + v.getWifiTagSessionID()); }
            public void onWifiTagDepart(Context c, PPWifiTagVisit v) { calls.add("wifiTagDepart " + v.getWifiTagSessionID()); }
        }, filter("jp.evvetro.android.WIFI", "jp.evvetro.android.WIFI_TAG"));
        app.registerReceiver(new PPGeoAreaListener() {
            public void onGeoAreaAt(Context c, PPGeoAreaResult r) { calls.add("geoAreaAt " + r.getGeoAreaSessionID()); }
            public void onGeoAreaLeft(Context c, PPGeoAreaResult r) { calls.add("geoAreaLeft " + r.getGeoAreaSessionID()); }
        }, filter("jp.evvetro.android.GEOAREA"));
        app.registerReceiver(new PPErrorCauseListener() {
            public void onErrorCause(Context c, PPErrorCause e) { calls.add("errorCause " + e.getKind()); }
        }, filter("jp.evvetro.android.ERROR_CAUSE"));

        // The session ids "b", "bt", "w", "wt" and "g" go into the recorded strings, so the
        // expected list checks both which callback ran and the payload it got.
        PPiBeaconVisit beacon = new PPiBeaconVisit(null, -60, new Date(), new Date(), 0, "b", null);
        PPiBeaconTagVisit beaconTag = new PPiBeaconTagVisit(beacon, null, null, new Date(), new Date(), 0, "bt");
        PPWifiVisit wifi = new PPWifiVisit(null, -60, new Date(), new Date(), 0L, "w", null);
        PPWifiTagVisit wifiTag = new PPWifiTagVisit(wifi, null, null, new Date(), new Date(), 0L, "wt");
        PPGeoAreaResult geoArea = new PPGeoAreaResult("g", new Date(), new Date(), 0, null, null);
        PPErrorCause cause = new PPErrorCause(PPErrorCause.ErrorKind.WIFI, PPErrorCause.ErrorCause.NETWORK);
        // Without the location permission and the debug meta-data, these two broadcasts reach no
        // callback, as the empty list shows.
        GeoAreaBroadcaster.notifyGeoAreaAt(app, geoArea);
        ErrorCauseBroadcaster.sendErrorCause(app, cause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);

        // Grants location and sets PP_DEBUG_ERROR_CAUSE_NOTIFICATION in the application meta-data
        // that the shadow package manager returns.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Bundle metaData = new Bundle();
        metaData.putBoolean("PP_DEBUG_ERROR_CAUSE_NOTIFICATION", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Each visit broadcast comes back through the matching Sighting callback.
        BeaconBroadcaster.notifyBeaconArrive(app, beacon);
        BeaconBroadcaster.notifyBeaconVisit(app, beacon);
        BeaconBroadcaster.notifyBeaconDepart(app, beacon);
        BeaconBroadcaster.notifyBeaconTagArrive(app, beaconTag);
        BeaconBroadcaster.notifyBeaconTagVisit(app, beaconTag);
        BeaconBroadcaster.notifyBeaconTagDepart(app, beaconTag);
        WifiBroadcaster.notifyWifiArrive(app, wifi);
        WifiBroadcaster.notifyWifiVisit(app, wifi);
        WifiBroadcaster.notifyWifiDepart(app, wifi);
        WifiBroadcaster.notifyWifiTagArrive(app, wifiTag);
        WifiBroadcaster.notifyWifiTagVisit(app, wifiTag);
        WifiBroadcaster.notifyWifiTagDepart(app, wifiTag);
        GeoAreaBroadcaster.notifyGeoAreaAt(app, geoArea);
        GeoAreaBroadcaster.notifyGeoAreaLeft(app, geoArea);
        ErrorCauseBroadcaster.sendErrorCause(app, cause);
        // Registered receivers run on the main looper, so one idle delivers all fifteen broadcasts
        // in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("beaconArrive b", "beaconSighting b", "beaconDepart b",
                "beaconTagArrive bt", "beaconTagSighting bt", "beaconTagDepart bt",
                "wifiArrive w", "wifiSighting w", "wifiDepart w", "wifiTagArrive wt", "wifiTagSighting wt", "wifiTagDepart wt",
                "geoAreaAt g", "geoAreaLeft g", "errorCause WIFI"), calls);
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets PPScheduleReceiver with the
     * given action, or null if there is none. Checking the component skips alarms with the same
     * action aimed at other receivers.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager alarmManager, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(PPScheduleReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the main looper, where the SDK delivers callbacks and broadcasts, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 50 ms each, about 15 seconds in all, idling the main looper
        // every round. Unlike a plain loop, it then asserts the condition, so a timeout fails with
        // "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
