package jp.evvetro.android.example;

import android.app.Application;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.stubs.server.VendorServer;

/**
 * The example's part for the SDK's start and stop: what the status getters answer after
 * the start, then serviceStop and the getters again. It stops the SDK, so it runs last.
 */
final class ExampleSdk {

    /**
     * Only static members; no instances.
     */
    private ExampleSdk() {
    }

    static void run(Application app, VendorServer server) throws Exception {
        // The push registration runs on its own after the start.
        ExampleHostApp.waitFor(() -> PPSDKManager.getDeviceToken(app) != null);
        printStatus(app);
        HostListeners.print("getDeviceToken -> " + PPSDKManager.getDeviceToken(app));

        PPSDKManager.serviceStop(app);
        // The stop is asynchronous, so the flags are read only after it has taken effect.
        ExampleHostApp.waitFor(() -> !PPSDKManager.isServiceStarted(app));
        HostListeners.print("serviceStop");
        // The token is not printed here: the stop registers for push again, and whether the SDK's
        // own sender is still in that registration depends on which SDK thread runs first.
        printStatus(app);
    }

    /**
     * All five flags on one line, so the lines before and after the stop can be compared.
     */
    private static void printStatus(Application app) {
        HostListeners.print("isServiceStarted -> " + PPSDKManager.isServiceStarted(app)
                + ", isBeaconStarted -> " + PPSDKManager.isBeaconStarted(app)
                + ", isGeoAreaStarted -> " + PPSDKManager.isGeoAreaStarted(app)
                + ", isWifiStarted -> " + PPSDKManager.isWifiStarted(app)
                + ", isActiveNotification -> " + PPSDKManager.isActiveNotification(app));
    }
}
