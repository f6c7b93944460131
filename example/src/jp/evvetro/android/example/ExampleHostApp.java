package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.stubs.server.VendorServer;

/**
 * A short example host app, run under Robolectric: one Activity that starts the SDK and prints
 * what the SDK hands back, and the listener receivers a host registers. The vendor's server is the
 * stand-in in stubs/, serving stubs/data. Start it with
 * {@code mvn -q -B test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    static final String APP_ID = "example-app-key";

    /**
     * Written from the SDK's listener and read by waitFor on the test thread.
     */
    static volatile String result;

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PPSDKManager.serviceStartWithAppId(this, APP_ID, new PPSDKManagerListener() {
                @Override
                public void onSuccessServiceStart() {
                    result = "onSuccessServiceStart";
                }

                @Override
                public void onFailureServiceStart(int statusCode) {
                    result = "onFailureServiceStart " + statusCode;
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 takes a free port. getUrl gives the one in use.
        VendorServer server = VendorServer.start(new File("stubs/data"), 0);
        // Set before the Activity makes the first SDK call.
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // A host declares these receivers in its manifest with the SDK's actions.
            app.registerReceiver(new HostListeners.BeaconListener(), filter("jp.evvetro.android.BEACON", "jp.evvetro.android.BEACON_TAG"));
            app.registerReceiver(new HostListeners.WifiListener(), filter("jp.evvetro.android.WIFI", "jp.evvetro.android.WIFI_TAG"));
            app.registerReceiver(new HostListeners.GeoAreaListener(), filter("jp.evvetro.android.GEOAREA"));
            app.registerReceiver(new HostListeners.ErrorCauseListener(), filter("jp.evvetro.android.ERROR_CAUSE"));

            // setup runs onCreate, which calls serviceStartWithAppId.
            Robolectric.buildActivity(HostActivity.class).setup();
            waitFor(() -> result != null);
            HostListeners.print("serviceStartWithAppId -> " + result);
            HostListeners.print("isServiceStarted -> " + PPSDKManager.isServiceStarted(app));
            // The parts share the running SDK and the server's log list, so their order matters.
            // ExampleSdk stops the SDK and stays last.
            ExampleBeacon.run(app, server);
            ExampleWifi.run(app, server);
            ExampleGeo.run(app, server);
            ExampleNotification.run(app, server);
            ExampleLogger.run(app, server);
            ExampleSdk.run(app, server);
        } finally {
            // Stopped even when a part throws.
            server.stop();
        }
    }

    /**
     * With no actions the filter matches no broadcast.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /** Runs the main looper, where the SDK posts its callbacks, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 s. It then returns without failing, and the next
        // print shows the state as it is.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
