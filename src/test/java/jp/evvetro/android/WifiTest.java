package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.session.TagType;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.FeedbackTask;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/**
 * Wi-Fi detection: the scan service, visits and tag visits to the host's PPWifiListener
 * and the log server, the scan alarm, callNotificationForWifi and stop. The scan service's package
 * is instrumented so its clock is Robolectric's, which the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.evvetro.android.wifi.service")
public class WifiTest {

    /**
     * Lower case, as in the Wi-Fi list; a scan may report it in upper case and still match.
     */
    static final String BSSID = "02:00:00:aa:bb:cc";
    /**
     * Static so Listener's static add methods reach it; copy-on-write because callbacks may add
     * while the test thread reads it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static VendorServer server;
    /** LogAlarmScheduler keeps the first context it gets, as in one app process: the first test's. */
    static AlarmManager logAlarms;

    Application app;
    int logsBefore;
    ServiceController<PPWifiScanService> service;

    public static class Listener extends PPWifiListener {
        static volatile PPWifiTagVisit lastTagVisit;

        @Override public void onWifiArrive(Context c, PPWifiVisit v) { add("arrive", v); }
        @Override public void onWifiSighting(Context c, PPWifiVisit v) { add("sighting", v); }
        @Override public void onWifiDepart(Context c, PPWifiVisit v) { add("depart", v); }
        @Override public void onWifiTagArrive(Context c, PPWifiTagVisit v) { add("tagArrive", v); }
        @Override public void onWifiTagSighting(Context c, PPWifiTagVisit v) { add("tagSighting", v); }
        @Override public void onWifiTagDepart(Context c, PPWifiTagVisit v) { add("tagDepart", v); }

        static void add(String what, PPWifiVisit v) {
            events.add(what + " " + v.getPPWifi().getBssid() + " " + v.getPPWifi().getWifiUuid());
        }

        static void add(String what, PPWifiTagVisit v) {
            lastTagVisit = v;
            events.add(what + " " + v.getPPWifiTag().getTagId() + " " + v.getPPWifiTag().getTagName());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the class, serving stubs/data directly; these tests only read from it.
        server = VendorServer.start(new File("stubs/data"), 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        IntentFilter filter = new IntentFilter("jp.evvetro.android.WIFI");
        filter.addAction("jp.evvetro.android.WIFI_TAG");
        app.registerReceiver(new Listener(), filter);
        // Kept from the first test only, since the log alarms are set through that first context.
        if (logAlarms == null) {
            logAlarms = app.getSystemService(AlarmManager.class);
        }
        // The server outlives each test, so events are cleared and the log count noted; sentLogs
        // and the counts look only past this point.
        events.clear();
        logsBefore = server.getLogLines().size();
        String[] result = {null};
        PPSDKManager.serviceStartWithAppId(app, "wifi-test-key", listener(result));
        waitFor(() -> result[0] != null);
        assertEquals("ok", result[0]);
    }

    @After
    public void stopWifi() throws Exception {
        PPSDKManager.stopWifiDetection(app);
        // The stop runs on the SDK's main thread and ends in preference writes; a write still queued
        // when Robolectric resets at the test's end is dropped and leaves that thread waiting for it.
        GeoTest.settle(app);
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void startWifiDetectionStartsScansAndLogsServiceStart() throws Exception {
        PPSettingsManager.setSendLogWifiStart(app, 0); // send at once
        startWifi();
        assertTrue(sentLogs("cp_type=wifi_proximity&cp_proximity=servicestart_wifi"));
        // Each pass sets an alarm that starts the next one.
        scan().operation.send();
        // The alarm's operation starts the scan service again.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(PPWifiScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void accessPointAndTagArriveSightAndDepart() throws Exception {
        PPSettingsManager.setSendLogWifiArrive(app, 0); // send at once
        PPSettingsManager.setSendLogWifiSighting(app, 0);
        PPSettingsManager.setSendLogWifiDepart(app, 0);
        PPSettingsManager.setWifiHighScanInterval(app, 60);
        startWifi();
        scan("02:00:00:AA:BB:CC"); // the device reports it in upper case
        scan("02:00:00:AA:BB:CC");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(181)); // three high intervals (60 s) unseen
        // An empty scan after the gap ends both sessions.
        scan();
        // Six events: arrive, sighting and depart for the access point and for its tag.
        waitFor(() -> events.size() == 6);
        // The BSSID comes from the Wi-Fi list, the Wi-Fi UUID is the list's wifi_uuid.
        String wifi = BSSID + " Example-Lobby";
        assertEquals(Arrays.asList("arrive " + wifi, "tagArrive w1 Lobby", "sighting " + wifi,
                "tagSighting w1 Lobby", "depart " + wifi, "tagDepart w1 Lobby"), events);
        // The visit logs name the BSSID; the tag logs the tag.
        assertTrue(sentLogs("cp_proximity=arrive&cp_bssid=" + BSSID, "cp_proximity=visit&cp_bssid=" + BSSID,
                "cp_proximity=depart&cp_bssid=" + BSSID, "cp_proximity=arrive&cp_tag_id=w1",
                "cp_proximity=visit&cp_tag_id=w1", "cp_proximity=depart&cp_tag_id=w1"));
    }

    /**
     * A sighting log (visit) is created when the creation interval has passed since the visit
     * session's last one, at every sighting with 0; the host hears of every sighting.
     */
    @Test
    public void sightingLogsFollowTheCreationInterval() throws Exception {
        PPSettingsManager.setSendLogWifiSighting(app, 0); // send at once
        // Creation interval 0: the second and third scans each create a sighting log for the
        // access point and for its tag.
        PPSettingsManager.setCreateLogWifiSighting(app, 0);
        startWifi();
        scan(BSSID);
        scan(BSSID);
        scan(BSSID);
        // With 3600 s the fourth scan still calls the host but creates no log, so each sighting
        // log is counted exactly twice.
        PPSettingsManager.setCreateLogWifiSighting(app, 3600);
        scan(BSSID);
        // Scan one gives two arrives, scans two to four two sightings each: eight events, the last
        // two from the fourth scan.
        waitFor(() -> events.size() == 8);
        assertEquals(Arrays.asList("sighting " + BSSID + " Example-Lobby", "tagSighting w1 Lobby"), events.subList(6, 8));

        assertTrue(sentLogs("cp_proximity=visit&cp_bssid=" + BSSID, "cp_proximity=visit&cp_tag_id=w1"));
        // The visit_wifi send queue is empty once all sighting logs have been sent, so the counts
        // below are final.
        waitFor(() -> SendLogDatabaseOps.loadItemsByType(app, "visit_wifi") == null);
        // The trailing "&" keeps tag w1 from also matching a longer tag ID that starts with w1.
        for (String visit : Arrays.asList("cp_proximity=visit&cp_bssid=" + BSSID, "cp_proximity=visit&cp_tag_id=w1&")) {
            assertEquals(2, server.getLogLines().stream().skip(logsBefore)
                    .filter(line -> URLDecoder.decode(line, StandardCharsets.UTF_8).contains(visit)).count());
        }
    }

    @Test
    public void scanAlarmFollowsLowIntervalWithoutSessionsAndHighWithSessions() throws Exception {
        PPSettingsManager.setWifiLowScanInterval(app, 300);
        PPSettingsManager.setWifiHighScanInterval(app, 30);
        startWifi();
        // The scan service's clock does not move between scans here, so the alarm is exactly 300 s
        // or 30 s ahead of now.
        assertEquals(ShadowSystem.currentTimeMillis() + 300_000, scan().triggerAtTime);
        assertEquals(ShadowSystem.currentTimeMillis() + 30_000, scan(BSSID).triggerAtTime);
    }

    @Test
    public void detectLogFlagLogsTheSeenAccessPointsWithTheBulkSend() throws Exception {
        PPSettingsManager.setWifiCreateDetectLogFlag(app, true);
        startWifi();
        scan(BSSID);
        PPSettingsManager.setWifiCreateDetectLogFlag(app, false); // the scan settings outlive the test
        new FeedbackTask().execute(app);
        // The detect log maps each seen BSSID to its level, -50 from scan(), as a string.
        assertTrue(sentLogs("cp_type=wifi_detect&cp_act=wifi_detect&cp_wifi_info_json={\"" + BSSID + "\":\"-50\"}"));
    }

    /** The tag a host gets from its listener names itself and its access point in the impression logs. */
    @Test
    public void impressionsOfTheListenersTagNameTheTagAndItsAccessPoint() throws Exception {
        PPSettingsManager.setSendLogImp(app, 0); // send at once
        startWifi();
        scan(BSSID);
        waitFor(() -> events.size() == 2);
        PPSDKManager.sendTagNotification(app, Listener.lastTagVisit.getPPWifiTag(), new PPNotificationListener() {
            @Override public void onFailureNotice(int id) { }
            @Override public void didReceiveExtraDataNotifications(List<PPNotification> notices) { }
        });
        // Each notice is posted, then its impression queued, on one thread: 101's is queued once 102 is posted.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Two notices posted means 101's impression has been queued.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertTrue(sentLogs("cp_act=IMP&cp_nid=101&", "detect_kind=wifi&detect_tag_id=w1&detect_id=" + BSSID));
    }

    @Test
    public void callNotificationForWifiShowsTagNoticesAndRejectsMalformedBssid() throws Exception {
        startWifi();
        String[] result = {null};
        PPSDKManager.callNotificationForWifi(app, BSSID, listener(result));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The notice of tag w1 (stubs/data/s3/notice/wifi_tag_id/w1) is shown.
        assertEquals("Welcome", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Only five octets, so the BSSID is rejected and the start listener gets 1005.
        PPSDKManager.callNotificationForWifi(app, "02:00:00:aa:bb", listener(result));
        waitFor(() -> result[0] != null);
        assertEquals("failed 1005", result[0]);
    }

    @Test
    public void stopWifiDetectionEndsSessionsAndAlarms() throws Exception {
        startWifi();
        scan(BSSID);
        PPSDKManager.stopWifiDetection(app);
        waitFor(() -> !PPSDKManager.isWifiStarted(app));
        assertTrue(SessionManager.getInstance().getSessions(app, TagType.WIFI).isEmpty());
        assertEquals(PPWifiScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Set to null so stopWifi does not destroy it a second time.
        service.destroy(); // the system destroys the stopped service
        service = null;
        // Stopping removes the scan service's alarms as well.
        assertTrue(wifiAlarms().isEmpty());
    }

    /** A tag session that loses one of its two access points keeps only the other across a restart, and departs with it. */
    @Test
    public void tagSessionDepartsWithItsLastAccessPointAfterARestart() {
        // Two SessionManager instances: the second starts without this one's state in memory.
        SessionManager before = new SessionManager();
        SessionManager.Session a = new SessionManager.Session(TagType.WIFI, "ap-a", Arrays.asList("tag-t"));
        SessionManager.Session b = new SessionManager.Session(TagType.WIFI, "ap-b", Arrays.asList("tag-t"));
        before.processSessions(app, Arrays.asList(a, b));
        // Ending ap-a leaves tag-t held by ap-b, so no tag departure yet.
        before.endSessions(app, Arrays.asList(a));
        List<String> departed = new ArrayList<>();
        // The new instance ends ap-b and, with it, the tag's last access point, so the tag departs
        // after its access point.
        for (SessionManager.SessionEvent event : new SessionManager().endSessions(app, Arrays.asList(b))) {
            departed.add(event.session.key + " " + event.type);
        }
        assertEquals(Arrays.asList("ap-b DEPART", "tag-t DEPART"), departed);
    }

    static PPSDKManagerListener listener(String[] result) {
        return new PPSDKManagerListener() {
            @Override public void onSuccessServiceStart() { result[0] = "ok"; }
            @Override public void onFailureServiceStart(int statusCode) { result[0] = "failed " + statusCode; }
        };
    }

    /** Starts Wi-Fi detection and creates the scan service it started. */
    void startWifi() throws Exception {
        PPSDKManager.startWifiDetection(app);
        waitFor(() -> PPSDKManager.isWifiStarted(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PPWifiScanService.class.getName(), started.getComponent().getClassName());
        // Only created here; each scan() runs one pass through startCommand.
        service = Robolectric.buildService(PPWifiScanService.class, started).create();
    }

    /** Sets what the device's last scan found, runs one pass of the scan service, returns its next alarm. */
    ScheduledAlarm scan(String... bssids) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "Example-Lobby";
            result.level = -50;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        List<ScheduledAlarm> before = wifiAlarms();
        // Runs one pass; the next alarm is the first scan alarm not scheduled before it.
        service.startCommand(0, 1);
        // One read of the alarms per check: the service thread may replace them between two reads.
        ScheduledAlarm[] next = new ScheduledAlarm[1];
        waitFor(() -> {
            List<ScheduledAlarm> now = wifiAlarms();
            next[0] = now.isEmpty() ? null : now.get(0);
            return next[0] != null && !before.contains(next[0]);
        });
        return next[0];
    }

    List<ScheduledAlarm> wifiAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("jp.evvetro.android.wifi.receiver.ALARM_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Sends the queued logs now, as their alarms would, and tells whether the log server got each wanted part. */
    boolean sentLogs(String... wanted) throws Exception {
        // Each alarm is cancelled before being sent, so a later call does not find and send it
        // again.
        for (ScheduledAlarm alarm : shadowOf(logAlarms).getScheduledAlarms()) {
            if ("send_log_alarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                logAlarms.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
        // Log lines arrive URL-encoded and are decoded before matching; lines from earlier tests
        // are skipped.
        BooleanSupplier allSent = () -> Arrays.stream(wanted).allMatch(w -> server.getLogLines().stream().skip(logsBefore)
                .anyMatch(line -> URLDecoder.decode(line, StandardCharsets.UTF_8).contains(w)));
        waitFor(allSent);
        // This class's waitFor does not assert, so the result goes back for the caller's
        // assertTrue.
        return allSent.getAsBoolean();
    }

    /**
     * At most 300 passes of 50 ms, idling the main looper each time; no assertion on timeout, so
     * callers check the condition themselves.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
