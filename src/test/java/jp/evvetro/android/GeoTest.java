/*
 * Drives the SDK's geofencing end to end under Robolectric. A local vendor server serves the
 * areas, simulated fixes go to the platform LocationManager, and a registered Listener records the
 * visits the SDK broadcasts to the host. Each scenario starts the service and moves the device,
 * then calls settle so the work passed between the main looper and the SDK's threads is done
 * before asserting. sendGeoLogs flushes queued logs to the server and reduces the geo lines to
 * short strings, and tearDown stops monitoring so the next test begins fresh.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.evvetro.android.obfuscated.geo.GeoDestination;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.HandlerThreadPool;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * Geo areas (stubs/data: circle area 10 with tag g1, polygon area 11 with tag g2): the device's
 * locations go to the platform LocationManager, the host's PPGeoAreaListener gets the visits.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * Positions as {latitude, longitude}: the assertions need OUTSIDE to lie in neither area,
     * CIRCLE in area 10 and POLYGON in area 11.
     */
    static final double[] OUTSIDE = {35.6900, 139.7700};
    static final double[] CIRCLE = {35.681236, 139.767125};
    static final double[] POLYGON = {35.6855, 139.7580};

    /**
     * Static because the receiver appends to it while the test reads it; a copy-on-write list
     * since the two can run on different threads. setUp empties it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    public static class Listener extends PPGeoAreaListener {
        @Override
        public void onGeoAreaAt(Context context, PPGeoAreaResult result) {
            // Each entry is "at " or "left " followed by describe's text.
            events.add("at " + describe(result));
        }

        @Override
        public void onGeoAreaLeft(Context context, PPGeoAreaResult result) {
            events.add("left " + describe(result));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    VendorServer server;
    Application app;
    LocationManager locationManager;

    @Before
    public void setUp() {
        events.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registered anew in each test for the action the SDK broadcasts visits on.
        app.registerReceiver(new Listener(), new IntentFilter("jp.evvetro.android.GEOAREA"));
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // GeofenceManager's singleton is dropped only by the stop.
        PPSDKManager.stopGeofenceMonitoring(app);
        // settle lets the stop's queued work finish before the server goes away.
        settle(app);
        // The parcel and destination tests start no server, so it can be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void enteringAndLeavingCircleAndPolygonReachesHostAndLogServer() throws Exception {
        startService(new File("stubs/data"));
        // Sends whatever earlier tests left queued, so the later call counts only this test's
        // lines.
        sendGeoLogs();
        startMonitoringAt(OUTSIDE);
        moveTo(CIRCLE);
        moveTo(OUTSIDE);
        moveTo(POLYGON);
        moveTo(OUTSIDE);
        waitFor(() -> events.size() >= 4);
        assertEquals(List.of("at 10 Station square g1/Station", "left 10 Station square g1/Station",
                "at 11 Park block g2/Park", "left 11 Park block g2/Park"), events);

        // The lines are sorted, so this is alphabetical order, not visit order; "servicestart_geo"
        // is the cp_proximity value of the service-start line.
        assertEquals(List.of("at 10 g1", "at 11 g2", "left 10 g1", "left 11 g2", "servicestart_geo"), sendGeoLogs());
    }

    @Test
    public void dailyDetectLimitFromAppConfigStopsFurtherEnters() throws Exception {
        Path data = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(Path.of("stubs/data").relativize(file).toString());
                // The walk gives each directory before its contents, so copying a directory
                // creates it before its files arrive; the root resolves to the folder itself,
                // which already exists and is skipped.
                if (!Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        Path config = data.resolve("s3/app_config.json");
        // The replace needs this exact text in the file; if it is absent the config is written
        // back unchanged.
        Files.writeString(config, Files.readString(config).replace("\"geoarea_detect_limit\": 0", "\"geoarea_detect_limit\": 1"));
        startService(data.toFile());

        startMonitoringAt(OUTSIDE);
        moveTo(POLYGON);
        // With a limit of 1 the polygon entry uses the day's only detection: leaving it is still
        // reported, but the circle entry is not.
        moveTo(CIRCLE);
        waitFor(() -> events.size() >= 2);
        assertEquals(List.of("at 11 Park block g2/Park", "left 11 Park block g2/Park"), events);
    }

    @Test
    public void stopGeofenceMonitoringRemovesGeofencesAndSessions() throws Exception {
        startService(new File("stubs/data"));
        startMonitoringAt(CIRCLE);
        waitFor(() -> events.size() >= 1);

        PPSDKManager.stopGeofenceMonitoring(app);
        settle(app);
        // The stop clears the started flag and removes every location listener and pending intent
        // the SDK had registered.
        assertFalse(PPSDKManager.isGeoAreaStarted(app));
        assertEquals(List.of(), shadowOf(locationManager).getLocationUpdateListeners());
        assertEquals(List.of(), shadowOf(locationManager).getLocationUpdatePendingIntents());

        // Still inside the circle: without the old session the area is entered anew.
        startMonitoringAt(CIRCLE);
        waitFor(() -> events.size() >= 2);
        assertEquals(List.of("at 10 Station square g1/Station", "at 10 Station square g1/Station"), events);
    }

    @Test
    public void geoAreaResultKeepsItsTagsThroughAParcel() {
        // Robolectric hands broadcast extras over without parcelling them, so the GEOAREA
        // broadcast above does not show this.
        PPGeoAreaResult result = new PPGeoAreaResult("s1", new Date(1000L), new Date(2000L), 1000L,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                new PPGeoAreaCircle("10", "Station square", List.of(new PPGeoAreaTag("g1", "Station")), null, 200));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        parcel.setDataPosition(0);
        // setDataPosition(0) rewinds so the read starts at what was written; the class loader lets
        // the reader find the class named in the parcel.
        PPGeoAreaResult read = parcel.readParcelable(PPGeoAreaResult.class.getClassLoader());
        assertEquals("10 Station square g1/Station", describe(read));
        // The radius is a circle-only field, so this also shows the concrete area type came back.
        assertEquals(200, ((PPGeoAreaCircle) read.getPpGeoArea()).getRadius());
    }

    @Test
    public void destinationLiesAtTheGivenDistanceAndBearing() {
        Location start = new Location("start");
        start.setLatitude(CIRCLE[0]);
        start.setLongitude(CIRCLE[1]);
        // A bearing of 90 degrees points east, so the longitude must grow; distanceTo must be
        // within 5 m of the 1000 m asked for.
        Location east = GeoDestination.destinationOf(start, 90, 1000, "east");
        assertTrue(east.getLongitude() > CIRCLE[1]);
        assertEquals(1000, start.distanceTo(east), 5);
    }

    static String describe(PPGeoAreaResult result) {
        PPGeoArea area = result.getPpGeoArea();
        // Builds "id name" then " tagId/tagName" for each tag in order, as in "10 Station square
        // g1/Station".
        StringBuilder s = new StringBuilder(area.getGeoAreaID() + " " + area.getGeoAreaName());
        for (PPGeoAreaTag tag : area.getTags()) {
            s.append(" ").append(tag.getGeoAreaTagID()).append("/").append(tag.getGeoAreaTagName());
        }
        return s.toString();
    }

    void startService(File data) throws Exception {
        server = VendorServer.start(data, 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        // One-slot holder the callbacks fill; the wait ends when either runs, and anything but
        // success fails the test.
        final String[] result = {null};
        PPSDKManager.serviceStartWithAppId(app, "geo-app-key", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                result[0] = "ok";
            }

            @Override
            public void onFailureServiceStart(int statusCode) {
                result[0] = "fail " + statusCode;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals("ok", result[0]);
    }

    /**
     * Fires the daily bulk send (no log type), which posts every queued log, and returns the geo
     * lines it posted, sorted. The log store outlives the test's app, so a test flushes it first.
     */
    List<String> sendGeoLogs() throws InterruptedException {
        // Only lines posted after this index count, since the server keeps every earlier line.
        int sent = server.getLogLines().size();
        // An explicit broadcast to PPScheduleReceiver with the send-log action and no log type
        // extra.
        app.sendBroadcast(new Intent(app, PPScheduleReceiver.class).setAction("send_log_alarm"));
        settle(app);
        List<String> logs = new ArrayList<>();
        for (String line : server.getLogLines().subList(sent, server.getLogLines().size())) {
            if (line.contains("cp_type=geo")) {
                // The first pattern reduces a line with cp_proximity to that value; otherwise the
                // second turns, say, "...cp_act=at&cp_geo_id=10&...cp_geotag_id=g1..." into "at 10
                // g1". A line the first already reduced no longer matches the second.
                logs.add(line.replaceAll(".*cp_proximity=(\\w+).*", "$1")
                        .replaceAll(".*cp_act=(\\w+)&cp_geo_id=(\\d+).*cp_geotag_id=(\\w+).*", "$1 $2 $3"));
            }
        }
        // A null comparator sorts in natural string order.
        logs.sort(null);
        return logs;
    }

    void startMonitoringAt(double[] where) throws InterruptedException {
        // Reporting the position first means a fix at this spot already exists when monitoring
        // begins.
        moveTo(where);
        PPSDKManager.startGeofenceMonitoring(app);
        waitFor(() -> PPSDKManager.isGeoAreaStarted(app));
        assertTrue(PPSDKManager.isGeoAreaStarted(app));
        settle(app);
    }

    /** The device reports a location; the SDK handles everything it causes before this returns. */
    void moveTo(double[] where) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(where[0]);
        location.setLongitude(where[1]);
        // Both the wall-clock time and the boot-clock stamp are set to now, so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        settle(app);
    }

    /**
     * Runs the main looper and the SDK's main and geo-area threads until the work they hand each
     * other (location → geofence broadcast → receiver → geo thread → host broadcast) is done.
     */
    static void settle(Application app) throws InterruptedException {
        // Four rounds match the four hand-offs in the chain above; each round first drains the
        // main looper.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each thread runs its queue in order, so the latch opens only after everything posted
            // to both threads before the countdowns has run.
            CountDownLatch done = new CountDownLatch(2);
            HandlerThreadPool.getInstance(app).postToMainThread(done::countDown);
            HandlerThreadPool.getInstance(app).postToGeoAreaThread(done::countDown);
            // A thread that doesn't drain within 15 s fails the test instead of hanging it.
            assertTrue(done.await(15, TimeUnit.SECONDS));
        }
        // A last idle delivers what the final round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 300 rounds of idling and a 50 ms sleep; it returns quietly on timeout, so the next
     * assertion reports it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
