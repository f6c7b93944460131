/*
 * Checks JSON flattening, then runs one full SDK start under Robolectric against a local vendor
 * server. The server is reached through a system property. The start needs granted permissions,
 * Bluetooth on, emulated storage and a location mode. Then the same device id has to appear in a
 * signed beacon-list request and survive the loss of its preferences. The test waits by pumping
 * the main looper until a callback or request shows up.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * The request line the server records for the beacon-list HEAD; the test appends the device
     * id, so a match proves the request carried this start's id.
     */
    static final String BEACON_LIST_HEAD = "HEAD /manager-v2-s3/manager_v2/app_key/core-key/beacon/beacon_list.json.gz?uuid=";

    @Test
    public void listFilesFlattenNestedObjectsAndKeepArraysAsText() throws Exception {
        JSONObject list = new JSONObject("{\"status_code\":2000,\"data\":{\"created\":\"2026/01/01\",\"tags\":[1,2]}}");
        // Nested keys lose their parent: the inner "tags" comes back under its own name with no
        // "data" prefix, the number becomes its text and the array stays as JSON text.
        HashMap<String, String> flat = JsonUtils.flattenJson(list);
        assertEquals("2000", flat.get("status_code"));
        assertEquals("[1,2]", flat.get("tags"));
        // The string variant keeps the nested object whole as its JSON text, in which each forward
        // slash is written escaped as \/.
        assertEquals("{\"created\":\"2026\\/01\\/01\",\"tags\":[1,2]}", JsonUtils.flattenJsonAsStrings(list).get("data"));
    }

    /**
     * One scenario, since the SDK's credential holder is process-wide: the start creates one device
     * UUID and stores the token's credentials; the next signed request (the beacon list, which is
     * only asked for where the OS version counts as supported, here Android 15) carries that UUID
     * and those credentials; with its preferences lost, the id comes back from external storage.
     */
    @Test
    public void startKeepsOneDeviceIdAndSignsTheNextRequestWithTheStoredCredentials() throws Exception {
        VendorServer server = VendorServer.start(new File("stubs/data"), 0);
        System.setProperty("jp.evvetro.android.server", server.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            ShadowEnvironment.setIsExternalStorageEmulated(true);
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // A one-slot array, because the listener's methods can't assign to a local; it stays
            // null until either callback runs.
            final String[] result = {null};
            PPSDKManager.serviceStartWithAppId(app, "core-key", new PPSDKManagerListener() {
                public void onSuccessServiceStart() { result[0] = "started"; }
                public void onFailureServiceStart(int statusCode) { result[0] = "failed " + statusCode; }
            });
            waitFor(() -> result[0] != null);
            assertEquals("started", result[0]);

            String uuid = PPSDKManager.getPPUUID(app);
            assertTrue(uuid, uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
            assertEquals(uuid, PPSDKManager.getPPUUID(app));

            PPSDKManager.startBeaconDetection(app);
            waitFor(() -> server.getRequests().contains(BEACON_LIST_HEAD + uuid));
            List<String> requests = server.getRequests();
            assertTrue(requests.toString(), requests.contains(BEACON_LIST_HEAD + uuid));
            // Headers are recorded in the same order as request lines, so the line's index picks
            // its headers.
            Headers signed = server.getRequestHeaders().get(requests.indexOf(BEACON_LIST_HEAD + uuid));
            SharedPreferences stored = app.getSharedPreferences("pp_common_data", 0);
            // Pattern.quote makes the stored key match literally, and the "-" default fails the
            // match if no key was stored; 27 base64 characters plus one "=" are the 28-character
            // encoding of a 20-byte digest.
            assertTrue(signed.getFirst("Authorization"), signed.getFirst("Authorization").matches(
                    "AWS " + Pattern.quote(stored.getString("access_key_id", "-")) + ":[A-Za-z0-9+/]{27}="));
            assertEquals(stored.getString("session_token", "-"), signed.getFirst("x-amz-security-token"));

            // Clearing this preference file leaves loadOrCreateDeviceId without its saved id;
            // getting the same uuid back shows it reused the kept copy rather than creating a new
            // one.
            app.getSharedPreferences("tccm.cfg", 0).edit().clear().commit();
            CredentialStore.getInstance(app).loadOrCreateDeviceId();
            assertEquals(uuid, PPSDKManager.getPPUUID(app));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 s, idling the main looper each round; on
     * timeout it returns quietly and leaves the caller's assertions to fail.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
