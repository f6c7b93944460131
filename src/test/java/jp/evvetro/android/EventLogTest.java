package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.ErrorLogDbAccess;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.model.ErrorLog;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.FeedbackTask;

/**
 * Event and error logs: queued by the SDK's jobs, sent by a send-log alarm or the daily bulk send to
 * the stand-in's log endpoint. The SDK's singletons outlive a test, so the tests run in name order:
 * the first two before any credentials are cached (tests 1 and 2 need a token request), test 3
 * first to use LogAlarmScheduler (which keeps its first caller's context); the send-log databases
 * are shared too, so the checks look at this test's rows.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventLogTest {

    /** The common parameters of every line. */
    static final String COMMON = "ver=android-1\\.16\\.1&rnd=[0-9.E-]+&os=android&app_key=test-app-key&ckp=[-0-9a-f]+"
            + "&cp_app=jp\\.evvetro\\.android&cp_time=\\d{6}&cp_date=\\d{8}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    VendorServer server;
    /**
     * Volatile because the listener callbacks set it and the polling loop reads it, and these may
     * run on different threads.
     */
    volatile String result;

    @After
    public void stopServer() {
        // Every test starts a server before anything can fail, so server is set by the time this
        // runs.
        server.stop();
    }

    @Test
    public void test1RepeatedErrorIsStoredOnceWithItsDuplicateCount() throws Exception {
        // Started even though the SDK first points at an unreachable host: the later bulk send
        // needs it, and so does stopServer.
        server = VendorServer.start(new File("stubs/data"), 0);
        // The API host cannot be reached: each start fails and reports the same connection error.
        System.setProperty("jp.evvetro.android.server", "http://127.0.0.1:1");
        // Connected over mobile data, which the platform names "MOBILE".
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The error line checked below expects network_state=1 for this connection.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // Two failing starts raise the same error twice. It is kept as one row whose
        // duplicateCount is 1.
        for (int i = 0; i < 2; i++) {
            result = null;
            PPSDKManager.serviceStartWithAppId(app, "test-app-key", listener());
            waitFor(() -> result != null);
            assertEquals("fail 1003", result);
        }
        List<ErrorLog> rows = errorRows("java.util.concurrent.ExecutionException");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).duplicateCount);
        // An extra message is stored after an exception message that is null.
        ErrorReporter.report(app, new SdkException(), "extra");
        assertEquals("\nextra", errorRows(SdkException.class.getName()).get(0).errorMessage);

        // The SDK points at the reachable server only now, after the failures are stored.
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        new FeedbackTask().execute(app);
        // sdk_started=0 because no start succeeded. The assertion follows at once, so execute has
        // finished the send by the time it returns.
        assertTrue(server.getLogLines().toString(), anyLine(COMMON + "&cp_type=error&.*&sdk_started=0&.*&network_state=1&.*"
                + "&error_name=java\\.util\\.concurrent\\.ExecutionException&error_message=[^&]+&duplicate_count=1"));
    }

    @Test
    public void test2RemoteErrorLogStopStoresNoError() throws Exception {
        // A private copy, so the changed token response leaves the shared stub data untouched.
        Path data = tmp.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(new File("stubs/data").toPath().relativize(f).toString());
                // The walk visits the root first, and the root maps onto data itself.
                // createDirectories accepts an existing directory, where Files.copy would throw.
                // Parents always come before their files.
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        // remote_stop bit 16 is ERROR_LOG_STOP.
        Files.writeString(data.resolve("api/gettoken.json"), "{\"status_code\":2000,\"remote_stop\":16,\"lifetime_seconds\":86400}");
        // Baseline count, because the send-log database keeps rows from earlier tests.
        int users = count("USER");
        startSdk(data.toFile());
        // A new USER row shows that the start's user statistics ran, so the advertising-id failure
        // has already happened by now.
        waitFor(() -> count("USER") > users);
        // The advertising-id failure of the user statistics (stored in tests 3 and 4) leaves no row.
        assertTrue(errorRows("java.lang.ClassNotFoundException").isEmpty());
    }

    @Test
    public void test3AlarmSendDeliversOneRowAndDequeuesIt() throws Exception {
        startSdk(new File("stubs/data"));
        PPSDKManager.startWifiDetection(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> sendAlarms = new ArrayList<>();
        // The list is rebuilt on each poll, so it holds only the alarms scheduled at that moment.
        waitFor(() -> {
            sendAlarms.clear();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if ("send_log_alarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    sendAlarms.add(alarm);
                }
            }
            return !sendAlarms.isEmpty();
        });
        // Exactly one send-log alarm, and it carries the wifi log type.
        assertEquals(1, sendAlarms.size());
        Intent intent = shadowOf(sendAlarms.get(0).operation).getSavedIntent();
        assertEquals("servicestart_wifi", intent.getStringExtra("intent_key_send_log_type"));

        // Fires the alarm's PendingIntent directly instead of advancing the clock.
        sendAlarms.get(0).operation.send();
        // The delivered row is removed from the queue.
        waitFor(() -> count("servicestart_wifi") == 0);
        // This test's server is new, so its first log line is the one the alarm sent.
        assertEquals(1, server.getLogLines().size());
        assertTrue(server.getLogLines().get(0), server.getLogLines().get(0).matches(COMMON
                + "&cp_type=wifi_proximity&cp_proximity=servicestart_wifi&cp_os=[^&]+&cp_ter=[^&]+"));
        // The user statistics of the start have no send setting: they wait for the bulk send.
        assertTrue(count("USER") > 0);
    }

    @Test
    public void test4BulkSendDeliversEventsAndErrorsAndEmptiesTheQueues() throws Exception {
        // Baseline count, because earlier tests leave USER rows behind.
        int before = count("USER");
        startSdk(new File("stubs/data"));
        // The start's user statistics ask for the advertising id, whose Play Services class is
        // absent here: that failure is the error row.
        waitFor(() -> count("USER") > before);

        // The daily batch that the SDK's BatchScheduler runs.
        new FeedbackTask().execute(app);
        // Both queues are empty once the bulk send returns.
        assertTrue(SendLogDatabaseOps.loadAllItems(app).isEmpty());
        assertTrue(ErrorLogDbAccess.getErrorLogs(app).isEmpty());
        assertTrue(server.getLogLines().toString(), anyLine(COMMON + "&cp_type=ibeacon_act&cp_tccm=\\d+&cp_act=USER&.*"));
        // In stack_trace a '-' arrives encoded twice: first as "%2d", then its '%' as "%25",
        // giving "%252d".
        assertTrue(server.getLogLines().toString(), anyLine(COMMON + "&cp_type=error&cp_tccm=\\d+&cp_act=ppm2_error"
                + "&cp_loc_pm=\\d&cp_sdk_push_pm=\\d&cp_bl_pm=\\d&cp_wf_pm=\\d&sdk_started=1&beacon_started=0"
                + "&geoarea_started=0&wifi_started=0&network_state=\\d+&total_storage_capacity=\\d+"
                + "&free_storage_capacity=\\d+&stack_trace=java\\.lang\\.ClassNotFoundException%252d[^&]+&error_code=\\d+"
                + "&error_name=java\\.lang\\.ClassNotFoundException&error_message=[^&]+&duplicate_count=\\d+"));
    }

    void startSdk(File data) throws Exception {
        server = VendorServer.start(data, 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PPSDKManager.serviceStartWithAppId(app, "test-app-key", listener());
        // JUnit makes a new instance for each test, so result is null on a test's first start.
        // test1 resets it itself before each of its starts.
        waitFor(() -> result != null);
        assertEquals("ok", result);
    }

    PPSDKManagerListener listener() {
        return new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                result = "ok";
            }

            @Override
            public void onFailureServiceStart(int statusCode) {
                result = "fail " + statusCode;
            }
        };
    }

    int count(String logType) {
        List<ReportBase> rows = SendLogDatabaseOps.loadItemsByType(app, logType);
        // A log type with no rows may come back as null, which counts as 0.
        return rows == null ? 0 : rows.size();
    }

    List<ErrorLog> errorRows(String errorName) {
        List<ErrorLog> rows = new ArrayList<>();
        for (ReportBase row : ErrorLogDbAccess.getErrorLogs(app)) {
            // Every row from the error-log table is read as an ErrorLog.
            if (errorName.equals(((ErrorLog) row).errorName)) {
                rows.add((ErrorLog) row);
            }
        }
        return rows;
    }

    boolean anyLine(String regex) {
        return server.getLogLines().stream().anyMatch(line -> line.matches(regex));
    }

    /** Runs the main looper, where broadcasts and callbacks go, until the condition holds (15 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Unlike the other waits in these tests, this one fails on timeout.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
