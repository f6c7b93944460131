/*
 * Tests the notification side of the SDK under Robolectric against a local stub server. Before
 * each test there is a fresh copy of the stub data, a started SDK and a receiver that records
 * every notification action broadcast into events. Each test drives the SDK through its public
 * static calls. It then polls with waitFor until the SDK's background threads have posted
 * notifications, sent broadcasts or reached the server, and checks the notification manager
 * shadow, the recorded events and the server's requests, user inputs and log lines. Log checks go
 * through sendLogs, which fires the log alarm the SDK would have scheduled.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.evvetro.android.notification.PPNotificationService;
import jp.evvetro.android.notification.time.PPTimeNotificationReceiver;
import jp.evvetro.android.notification.time.PPTimeNotificationService;
import jp.evvetro.android.obfuscated.dao.NotificationDaoFactory;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.HandlerThreadPool;
import jp.evvetro.android.tasks.PPScheduleReceiver;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The action that platform pushes carry; an intent with this action, sent to the app's
     * package, reaches the SDK's receiver.
     */
    static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Synchronized because SDK threads and the main looper both append to it: the action receiver,
     * the notice listener and the click listener. Some tests compare the whole list, so those
     * tests also check the order of arrival.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A separate root for the stub server's data in each test, so that files a test writes, such
     * as an extra notice list, are gone before the next test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    VendorServer server;
    Application app;
    NotificationManager notifications;

    /**
     * The host receiver class registered for the host sender id. It does nothing; tests find what
     * reached it by looking for broadcasts whose component names this class.
     */
    public static class HostGcmReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Copies the stub data tree into the temporary folder. The walk yields each directory
        // before its contents, so a parent always exists when its files are copied. The root comes
        // first with an empty relative path, which maps to the folder itself; createDirectories
        // accepts that path because it already exists.
        Path stubs = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.getRoot().toPath().resolve(stubs.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        // Port 0 lets the server pick a free port. The SDK reads the server URL from the system
        // property set next, so the property must be set before the SDK starts.
        server = VendorServer.start(data.getRoot(), 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                events.add(i.getStringExtra("notification_action_type") + " " + i.getStringExtra("notification_id")
                        + " " + i.getStringExtra("notification_url"));
            }
        }, new IntentFilter("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION"));
        // A one-element array so that the anonymous listener can write the outcome. It stays null
        // until one of the two callbacks runs.
        final String[] result = {null};
        PPSDKManager.serviceStartWithAppId(app, "notice-app-key", new PPSDKManagerListener() {
            public void onSuccessServiceStart() { result[0] = "ok"; }
            public void onFailureServiceStart(int statusCode) { result[0] = "failed " + statusCode; }
        });
        // The start's push registration stores the token, then sends its user input from the SDK's
        // thread: the tests' own user inputs come after it.
        waitFor(() -> result[0] != null && PPSDKManager.getDeviceToken(app) != null
                && server.getUserInputs().toString().contains(PPSDKManager.getDeviceToken(app)));
        // A failed start shows "failed " and the status code here; a wait that timed out shows
        // null.
        assertEquals("ok", result[0]);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so the next test gets a new port and a fresh data
        // folder.
        server.stop();
    }

    /**
     * Records each refused request as "failure <id>" and each data notice handed over as "data
     * <notice id> <extra data>".
     */
    PPNotificationListener listener() {
        return new PPNotificationListener() {
            public void onFailureNotice(int id) { events.add("failure " + id); }
            public void didReceiveExtraDataNotifications(List<PPNotification> list) {
                for (PPNotification n : list) events.add("data " + n.getNoticeId() + " " + n.getExtraData());
            }
        };
    }

    @Test
    public void tagNotificationPostsBarNoticesHandsDataNoticesToListenerAndLogsImpressions() throws Exception {
        // With the stub notice list for tag w1, notices 101 and 102 become posted notifications
        // and notice 103 reaches the listener as data.
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w1", "Lobby"), listener());
        // Waits for both the data event and the two posted notifications, because they arrive
        // through different paths.
        waitFor(() -> events.contains("data 103 coupon-10") && shadowOf(notifications).size() == 2);
        assertTrue(events.toString(), events.contains("data 103 coupon-10"));
        // 101 is a plain notice; 102 asks for a home area g1, which the user info has.
        assertEquals("Welcome", shadowOf(shadowOf(notifications).getNotification(101 + 777777)).getContentTitle());
        // Notifications are posted under the notice id plus 777777, so notice 102 appears as
        // notification 777879.
        assertEquals("Near home", shadowOf(shadowOf(notifications).getNotification(102 + 777777)).getContentTitle());
        // Impressions of all three notices must reach the log server once the IMP log alarm fires.
        // Titles and messages appear URL-encoded, with each space written as %20.
        sendLogs("IMP", "cp_act=IMP&cp_nid=101&cp_title=Welcome", "cp_act=IMP&cp_nid=102&cp_title=Near%20home",
                "cp_act=IMP&cp_nid=103&cp_title=Coupon&cp_msg=A%20coupon%20for%20the%20app%20to%20show.&cp_push_type=app");
    }

    @Test
    public void perNoticeLimitStopsRepeatsAndMissingTagIsRefused() throws Exception {
        // Adds a notice list for tag w2 to this test's copy of the data, so only this test sees
        // it.
        Path list = data.getRoot().toPath().resolve("s3/notice/wifi_tag_id/w2/notice_list.json");
        Files.createDirectories(list.getParent());
        // A publish window that spans the test run, so both notices can be delivered.
        String period = "\"publish_start\":\"2024-01-01 00:00:00\",\"publish_end\":\"2099-12-31 23:59:59\"";
        // The config gives notice 302 a push_limit of 1 and zero intervals, so it can be delivered
        // once. Notice 303 has no config and is delivered on every send.
        String once = "\"notice_frequency_config\":{\"push_limit\":1,\"push_interval_time\":0,\"user_push_interval_time\":0,"
                + "\"max_notice_count\":0,\"ng_start_time\":\"00:00\",\"ng_end_time\":\"00:00\"}";
        Files.write(list, ("{\"status_code\":2000,\"data_notices\":[{\"notice_id\":\"302\"," + period + "," + once
                + ",\"distribution_notice_data\":\"once\"},{\"notice_id\":\"303\"," + period
                + ",\"distribution_notice_data\":\"always\"}]}").getBytes("UTF-8"));
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w2", "Gate"), listener());
        // The first send hands over both data notices. The second send adds only 303, because 302
        // has used its single push. Each wait counts the events, so the exact list at the end also
        // checks the order.
        waitFor(() -> events.size() == 2);
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w2", "Gate"), listener());
        waitFor(() -> events.size() == 3);
        // A null tag is refused through onFailureNotice with code 1001.
        PPSDKManager.sendTagNotification(app, null, listener());
        waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("data 302 once", "data 303 always", "data 303 always", "failure 1001"), events);
    }

    @Test
    public void openingNotificationCountsLogsClickAndOpensUrlOrTellsHost() throws Exception {
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w1", "Lobby"), listener());
        waitFor(() -> shadowOf(notifications).size() == 2);
        // The notification's content intent is a PendingIntent whose saved intent starts
        // PPNotificationService. Starting that service with it plays the user's tap.
        Intent open = shadowOf(shadowOf(notifications).getNotification(101 + 777777).contentIntent).getSavedIntent();
        // create() and startCommand(0, 1) run onCreate and onStartCommand on the test thread, with
        // flags 0 and start id 1.
        Robolectric.buildService(PPNotificationService.class, open).create().startCommand(0, 1);
        // Without the custom-open meta-data, the SDK opens the notice URL itself with ACTION_VIEW.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/notice/101", view.getDataString());
        waitFor(() -> events.contains("OPEN_NOTIFICATION 101 https://www.example.com/notice/101"));
        sendLogs("CLICK", "cp_act=CLICK&cp_nid=101&cp_title=Welcome");
        // Polled because the open count is written to the SDK's notification store off the main
        // thread.
        waitFor(() -> NotificationDaoFactory.getReadableNotificationDao(app).getItem(app, "101").openedCount == 1);
        assertEquals(1, NotificationDaoFactory.getReadableNotificationDao(app).getItem(app, "101").openedCount);

        // With PP_CUSTOM_OPEN_NOTIFICATION the host opens the URL itself; it only gets the broadcast.
        Bundle meta = new Bundle();
        meta.putBoolean("PP_CUSTOM_OPEN_NOTIFICATION", true);
        // Sets the flag on the package info that the shadow package manager returns, so later
        // reads of the application meta-data see it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        open = shadowOf(shadowOf(notifications).getNotification(102 + 777777).contentIntent).getSavedIntent();
        Robolectric.buildService(PPNotificationService.class, open).create().startCommand(0, 1);
        waitFor(() -> events.contains("OPEN_NOTIFICATION 102 https://www.example.com/notice/102"));
        // With the flag set, the open sends the broadcast but starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushesShowNotificationOrReachHostReceiverAndSenderIdsChangeToken() throws Exception {
        // The token registered during setUp for the SDK's own sender id; the final assert expects
        // to see it again.
        String sdkToken = PPSDKManager.getDeviceToken(app);
        // A push from the SDK's own sender id that carries a notice id, a title, a message and a
        // URL.
        Intent push = new Intent(GCM_RECEIVE).setPackage(app.getPackageName()).putExtra("from", PPTimeNotificationReceiver.PP_GCM_SENDER_ID)
                .putExtra("pp2_asns_notice_id", "201").putExtra("title", "Sale").putExtra("message", "Today only")
                .putExtra("url", "https://www.example.com/sale");
        app.sendBroadcast(push);
        // Robolectric records started services without running them, so the test waits for the
        // receiver's start request and then runs the service by hand.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(PPTimeNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The push's notice 201 is posted as notification 201 + 777777.
        waitFor(() -> shadowOf(notifications).getNotification(201 + 777777) != null);
        assertEquals("Today only", shadowOf(shadowOf(notifications).getNotification(201 + 777777)).getContentText());

        // Robolectric would also hand the SDK's explicit forwards to its own manifest receiver, so
        // from here the test delivers the GCM intents to the receiver as the platform does.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Removes only the registered instances of the SDK receiver. deliverRegistration and
            // the host-sender push below call onReceive directly instead.
            if (w.broadcastReceiver instanceof PPTimeNotificationReceiver) app.unregisterReceiver(w.broadcastReceiver);
        }
        // Maps the host sender id to the receiver class that should get its messages. Registering
        // the map makes the SDK send a registration broadcast, which deliverRegistration passes to
        // the receiver.
        HashMap<String, Class<? extends BroadcastReceiver>> senders = new HashMap<>();
        senders.put("host-sender", HostGcmReceiver.class);
        PPSDKManager.registerSenderIdOfGCM(app, senders);
        deliverRegistration();
        waitFor(() -> forwarded("registration_id") != null);
        String token = PPSDKManager.getDeviceToken(app);
        // Adding a sender changes the token. The new token is forwarded to the host receiver as
        // registration_id and sent to the server as device_token in a user input.
        assertNotEquals(sdkToken, token);
        assertEquals(token, forwarded("registration_id").getStringExtra("registration_id"));
        waitFor(() -> server.getUserInputs().toString().contains(token));
        assertTrue(server.getUserInputs().toString().contains("\"device_token\":\"" + token + "\""));

        // A push from the host sender is forwarded to HostGcmReceiver with its extras, so "text"
        // still reads "hi".
        new PPTimeNotificationReceiver().onReceive(app, new Intent(GCM_RECEIVE).putExtra("from", "host-sender").putExtra("text", "hi"));
        waitFor(() -> forwarded("text") != null);
        assertEquals("hi", forwarded("text").getStringExtra("text"));

        // Removing the host sender triggers another registration, after which the token goes back
        // to the SDK-only token captured at the start.
        PPSDKManager.unregisterSenderIdOfGCM(app, Arrays.asList("host-sender"));
        deliverRegistration();
        waitFor(() -> sdkToken.equals(PPSDKManager.getDeviceToken(app)));
        assertEquals(sdkToken, PPSDKManager.getDeviceToken(app));
    }

    void deliverRegistration() throws Exception {
        // Counts the broadcasts first, so that only a registration sent after this call matches,
        // not one left from setUp or an earlier step.
        int seen = shadowOf(app).getBroadcastIntents().size();
        waitFor(() -> registration(seen) != null);
        new PPTimeNotificationReceiver().onReceive(app, registration(seen));
    }

    /**
     * Returns the first registration broadcast at or after index from that has no component;
     * broadcasts addressed to a receiver are skipped. Returns null if none has been sent yet.
     */
    Intent registration(int from) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = from; i < sent.size(); i++) {
            Intent intent = sent.get(i);
            if (PPTimeNotificationReceiver.PP_GCM_ACTION_REGISTRATION.equals(intent.getAction()) && intent.getComponent() == null) return intent;
        }
        return null;
    }

    /**
     * Returns a broadcast addressed to HostGcmReceiver that carries the given extra, or null if
     * there is none yet.
     */
    Intent forwarded(String extra) {
        // A copy: the SDK's threads add broadcasts while a test waits.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (intent.getComponent() != null && HostGcmReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && intent.hasExtra(extra)) return intent;
        }
        return null;
    }

    @Test
    public void clickOnAppNotificationIsLoggedAndBadIdsRefused() throws Exception {
        // Only failures are reported. Click "105" is accepted and "no-id" is refused with 1001, so
        // events ends with exactly one entry.
        PPSDKClickUserAppNotificationListener click = errorId -> events.add("click failure " + errorId);
        PPSDKManager.didClickUserAppNotification(app, "105", click);
        PPSDKManager.didClickUserAppNotification(app, "no-id", click);
        waitFor(() -> events.contains("click failure 1001"));
        assertEquals(Arrays.asList("click failure 1001"), events);
        // The accepted click is logged as CLICK_APP under the CLICK log type.
        sendLogs("CLICK", "cp_act=CLICK_APP&cp_nid=105");
    }

    @Test
    public void conversionUrlOpensOnceAndValidatesOnlyTheRightToken() throws Exception {
        String url = PPSDKManager.getConversionUrlWithCallbackUrl(app, "myapp://conversion");
        // A built URL points at the server's /ppad/app2rdc with a content parameter and ends with
        // &v=200.
        assertTrue(url, url.startsWith(server.getUrl() + "/ppad/app2rdc?content="));
        assertTrue(url, url.endsWith("&v=200"));
        HashMap<String, String> params = new HashMap<>();
        params.put("campaign", "spring_1");
        assertNotNull(PPSDKManager.getConversionUrlWithCallbackUrl(app, "myapp://conversion", params));
        // Null comes back for a callback that is not a URL, for a "token" parameter, and for a
        // parameter value containing a space.
        assertNull(PPSDKManager.getConversionUrlWithCallbackUrl(app, "not a url"));
        params.put("token", "1");
        assertNull(PPSDKManager.getConversionUrlWithCallbackUrl(app, "myapp://conversion", params));
        params.remove("token");
        params.put("bad", "a b");
        assertNull(PPSDKManager.getConversionUrlWithCallbackUrl(app, "myapp://conversion", params));
        // The open call reports an invalid callback as false.
        assertFalse(PPSDKManager.openConversionUrlOnceWithCallbackUrl(app, "not a url"));

        assertTrue(PPSDKManager.openConversionUrlOnceWithCallbackUrl(app, "myapp://conversion"));
        // A successful open starts ACTION_VIEW on the same conversion URL form.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith(server.getUrl() + "/ppad/app2rdc?content="));

        // The token the SDK saved when it built the URL. A valid return URL carries its MD5 as t.
        // %032x pads the hex to 32 digits because BigInteger drops leading zeros, so a digest
        // starting with byte 0x0a gives "0a…" and not "a…".
        String saved = app.getSharedPreferences("pp_ad_manager.cfg", 0).getString("pp_latest_token_for_conversion", null);
        String t = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(saved.getBytes("UTF-8"))));
        // A t value that is not the expected hash is rejected.
        assertFalse(PPSDKManager.validateConversionWithApplicationOpenUrl(app, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://conversion?t=0123"))));
        assertTrue(PPSDKManager.validateConversionWithApplicationOpenUrl(app, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://conversion?t=" + t))));

        // Once the conversion is confirmed, the "once" call opens nothing more; the plain one still opens.
        assertTrue(PPSDKManager.openConversionUrlOnceWithCallbackUrl(app, "myapp://conversion"));
        // The once-only open still returns true after the conversion, but it starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(PPSDKManager.openConversionUrlWithCallbackUrl(app, "myapp://conversion"));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void userSettingsReachPushHostAndNotificationsTurnOffAndOn() throws Exception {
        String token = PPSDKManager.getDeviceToken(app);
        // These asserts run without waiting, so each settings call has sent its user input by the
        // time it returns.
        PPSettingsManager.setAppValue(app, "member1");
        assertTrue(lastUserInput().contains("\"member_id\":\"member1\""));
        PPSettingsManager.setUserDataWithKey(app, "age", "30");
        // User data goes under Preset, with each key mapped to a list of values.
        assertTrue(lastUserInput().contains("\"Preset\":{\"age\":[\"30\"]}"));
        PPSettingsManager.clearUserData(app);
        assertTrue(lastUserInput().contains("\"Preset\":{}"));
        // A value with a space is rejected with an exception on the calling thread.
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setUserDataWithKey(app, "age", "3 0"));

        PPSettingsManager.setIsActiveNotification(app, false);
        // Lets the SDK finish its re-registration with notifications off before turning them on.
        CountDownLatch off = new CountDownLatch(1);
        // The countdown is posted after the turn-off work on the SDK's notification thread, so the
        // await returns once that work has run.
        HandlerThreadPool.getInstance(app).postToNotificationThread(off::countDown);
        assertTrue(off.await(15, TimeUnit.SECONDS));
        // The device token is cleared while notifications are off.
        assertNull(PPSDKManager.getDeviceToken(app));
        // This send happens while notifications are off. The checks at the end find no /notice/
        // request and no events, so the send was dropped and not kept for later.
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w1", "Lobby"), listener());
        // Counts the user inputs before turning notifications on, so the wait sees the new input.
        int inputs = server.getUserInputs().size();
        PPSettingsManager.setIsActiveNotification(app, true);
        waitFor(() -> server.getUserInputs().size() > inputs);
        // Turning notifications back on restores the same token and sends it to the server again.
        assertEquals(token, PPSDKManager.getDeviceToken(app));
        assertTrue(lastUserInput().contains("\"device_token\":\"" + token + "\""));
        assertFalse(server.getRequests().toString().contains("/notice/"));
        assertTrue(events.isEmpty());
    }

    String lastUserInput() {
        List<String> inputs = server.getUserInputs();
        // Throws if the server has recorded no user input yet.
        return inputs.get(inputs.size() - 1);
    }

    /**
     * Delivers the log-send alarm of a log type, as the alarm the SDK set would, until the log
     * server has lines with each expected text. (The alarm itself may sit in an earlier test's
     * AlarmManager, since the SDK's scheduler keeps its first context.)
     */
    void sendLogs(String type, String... expected) throws Exception {
        // True when every expected text appears in at least one log line.
        BooleanSupplier all = () -> Arrays.stream(expected).allMatch(e -> server.getLogLines().stream().anyMatch(l -> l.contains(e)));
        // Sends at most three alarm broadcasts, each followed by a full wait, and stops early once
        // all lines are there. On failure the final assert prints the log lines.
        for (int i = 0; i < 3 && !all.getAsBoolean(); i++) {
            app.sendBroadcast(new Intent(app, PPScheduleReceiver.class).setAction("send_log_alarm")
                    .putExtra("intent_key_send_log_type", type));
            waitFor(all);
        }
        assertTrue(server.getLogLines().toString(), all.getAsBoolean());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 50 ms each, about 15 seconds in all, idling the main looper
        // every round so main-thread callbacks and broadcasts run. On timeout it returns without
        // failing and leaves the caller's asserts to report. The final idle runs anything posted
        // after the last check.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
