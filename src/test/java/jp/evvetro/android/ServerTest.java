/*
 * Starts the SDK against a local vendor server whose gettoken answer is a file the test rewrites
 * before each start. The start helper polls until the SDK's listener reports, so the steps run
 * strictly one after another.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One scenario, since the SDK's start state is process-wide: gettoken answers that the SDK
     * tells apart, in turn from a data folder of its own. A status_code other than 2000 and an HTTP
     * error fail the start with 1003; 9999 applies the remote stop of everything and fails with 1008.
     */
    @Test
    public void gettokenFailuresEndTheStartAndStatus9999AppliesTheRemoteStop() throws Exception {
        // The file sits under the folder handed to the server as its data root, at the path the
        // SDK posts to.
        File gettoken = new File(folder.newFolder("api"), "gettoken.json");
        VendorServer server = VendorServer.start(folder.getRoot(), 0);
        // Set before any start so the SDK's requests reach this server.
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();

            Files.writeString(gettoken.toPath(), "{\"status_code\":4000,\"message\":\"unknown app_key\"}");
            assertEquals("failed 1003", start(app));
            Files.writeString(gettoken.toPath(), "{\"http_status\":503,\"message\":\"maintenance\"}");
            assertEquals("failed 1003", start(app));
            // Both failed starts reached the server, so their 1003 came from its answers and not
            // from a failure before the request.
            assertEquals(2, Collections.frequency(server.getRequests(), "POST /api/gettoken/"));
            // Neither failure sets the remote stop; only the 9999 answer below does.
            assertFalse(PermissionFlags.isRemoteStopPpsdk(app));

            Files.writeString(gettoken.toPath(), "{\"status_code\":9999}");
            assertEquals("failed 1008", start(app));
            assertTrue(PermissionFlags.isRemoteStopPpsdk(app) && PermissionFlags.isRemoteStopBeacon(app)
                    && PermissionFlags.isRemoteStopGeoarea(app) && PermissionFlags.isRemoteStopWifi(app)
                    && PermissionFlags.hasErrorLog(app));
            assertFalse(PPSDKManager.isServiceStarted(app));
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop();
        }
    }

    static String start(Application app) throws InterruptedException {
        // A one-element array lets the anonymous listener store what it reports.
        final String[] result = {null};
        PPSDKManager.serviceStartWithAppId(app, "server-key", new PPSDKManagerListener() {
            public void onSuccessServiceStart() { result[0] = "started"; }
            public void onFailureServiceStart(int statusCode) { result[0] = "failed " + statusCode; }
        });
        // Up to 300 rounds of 50 ms, about 15 s; idling the main looper runs the callbacks the SDK
        // posted there. With no callback in time this returns null, failing the caller's
        // assertEquals.
        for (int i = 0; i < 300 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result[0];
    }
}
