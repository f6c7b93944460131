/*
 * Drives Wi-Fi detection through one visit to a single access point. Log-send settings are zeroed
 * and the high scan interval set to 10 before detection starts. The SDK's scan service is built
 * from the recorded start intent and run by hand once per pass; every pass after the first is
 * triggered by firing the SDK's Wi-Fi alarm and taking the new start intent. Two passes see the
 * BSSID, then a 30-second real sleep and an empty pass end the visit. send_log_alarm fires until
 * seven wifi lines arrive, a notice is requested for the BSSID, detection stops and the service is
 * destroyed.
 */
package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/** Wi-Fi detection started, the lobby access point (stubs/data) seen and then gone, its notice, stopped. */
final class ExampleWifi {

    static void run(Application app, VendorServer server) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Lines already on the server; skip(logged) later ignores earlier parts' logs.
        int logged = server.getLogLines().size();
        PPSettingsManager.setSendLogWifiStart(app, 0);
        PPSettingsManager.setSendLogWifiArrive(app, 0);
        PPSettingsManager.setSendLogWifiSighting(app, 0);
        PPSettingsManager.setSendLogWifiDepart(app, 0);
        // With a high interval of 10, the 30-second sleep below covers three intervals: 3 × 10 s =
        // 30 s.
        PPSettingsManager.setWifiHighScanInterval(app, 10);
        // Clears earlier recorded services, so the next started service taken below is the one
        // this start requested.
        shadowOf(app).clearStartedServices();
        PPSDKManager.startWifiDetection(app);
        ExampleHostApp.waitFor(() -> PPSDKManager.isWifiStarted(app));
        HostListeners.print("startWifiDetection -> isWifiStarted " + PPSDKManager.isWifiStarted(app));
        // The device runs the scan service the SDK starts: now, then each time the SDK's alarm goes off.
        ServiceController<PPWifiScanService> service = Robolectric.buildService(PPWifiScanService.class,
                shadowOf(app).getNextStartedService()).create();
        // Two passes that see the access point; each prints the delay until the next scan the SDK
        // scheduled.
        scan(app, service, "02:00:00:aa:bb:cc");
        scan(app, service, "02:00:00:aa:bb:cc");
        Thread.sleep(30_000); // gone: a visit ends once unseen for three high intervals
        // No BSSIDs gives an empty result list, so after the 30 s gap the access point is unseen.
        scan(app, service);
        // Fires every pending send_log_alarm on each check until this part has at least seven wifi
        // lines. fire always returns true, so only the count decides.
        ExampleHostApp.waitFor(() -> ExampleBeacon.fire(app, "send_log_alarm")
                && server.getLogLines().stream().skip(logged).filter(l -> l.contains("cp_type=wifi")).count() >= 7);
        // Trims up to cp_type= and from &cp_sessionid or &cp_os on, then URL-decodes; e.g.
        // "...cp_type=wifi&n=a%20b&cp_os=x" prints as "wifi&n=a b".
        server.getLogLines().stream().skip(logged).filter(l -> l.contains("cp_type=wifi"))
                .map(l -> URLDecoder.decode(l.replaceAll(".*cp_type=|&cp_(sessionid|os).*", ""), StandardCharsets.UTF_8))
                .sorted().forEach(l -> HostListeners.print("log " + l));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll(); // so the notice shown below is the only one
        // The success callback is left empty; only a failure code is printed.
        PPSDKManager.callNotificationForWifi(app, "02:00:00:aa:bb:cc", new PPSDKManagerListener() {
            @Override public void onSuccessServiceStart() { }
            @Override public void onFailureServiceStart(int code) { HostListeners.print("onFailureServiceStart " + code); }
        });
        ExampleHostApp.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        // Reads the title from the notification's extras. If the wait ran out with nothing posted,
        // get(0) throws on the empty list.
        HostListeners.print("callNotificationForWifi -> notification "
                + shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        PPSDKManager.stopWifiDetection(app);
        ExampleHostApp.waitFor(() -> !PPSDKManager.isWifiStarted(app));
        service.destroy(); // the system destroys the stopped service
        // Counts Wi-Fi alarms still pending after the stop, matched by action prefix.
        HostListeners.print("stopWifiDetection -> isWifiStarted " + PPSDKManager.isWifiStarted(app)
                + ", Wi-Fi alarms " + ExampleBeacon.alarms(app, "jp.evvetro.android.wifi").count());
    }

    /** Sets the device's scan results and runs a pass of the scan service (after the first, from its alarm). */
    static void scan(Application app, ServiceController<PPWifiScanService> service, String... bssids) throws Exception {
        // Replaces the shadow WifiManager's scan results. Each BSSID becomes a ScanResult with
        // level -50, and no BSSIDs gives an empty list.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Stream.of(bssids).map(bssid -> {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -50;
            return result;
        }).collect(Collectors.toList()));
        // On the first pass there is no Wi-Fi alarm yet, and the service runs with the intent it
        // was built with. Later passes fire the alarm, wait for the service start it causes, and
        // give that intent to the controller.
        if (ExampleBeacon.alarms(app, "jp.evvetro.android.wifi").count() > 0) {
            ExampleBeacon.fire(app, "jp.evvetro.android.wifi");
            ExampleHostApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            service.withIntent(shadowOf(app).getNextStartedService());
        }
        // Runs onStartCommand with flags 0 and start id 1.
        service.startCommand(0, 1);
        // The pass is done once a Wi-Fi alarm is pending again. fire cancelled the old one, so the
        // alarm found here is the newly scheduled one.
        ExampleHostApp.waitFor(() -> ExampleBeacon.alarms(app, "jp.evvetro.android.wifi").count() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Delay is the alarm's trigger time minus now, rounded to whole seconds; e.g. a trigger
        // 9600 ms ahead prints 10 s.
        HostListeners.print("scan finds " + (bssids.length == 0 ? "nothing" : String.join(" ", bssids)) + " -> next scan in "
                + Math.round((ExampleBeacon.alarms(app, "jp.evvetro.android.wifi").findFirst().get().triggerAtTime
                - System.currentTimeMillis()) / 1000.0) + " s");
    }
}
