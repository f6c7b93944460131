/*
 * Starts, stops and restarts beacon detection and tracks whether it runs through a start flag in
 * "pp_permission_data". start checks Bluetooth permissions and the network, refreshes the beacon
 * list from two sources, then starts BeaconDetectionCycle and reports success. stop and restart
 * consult PermissionFlags to decide whether to tear down or start again. Permission failures are
 * only logged, while a missing network broadcasts a BEACON/NETWORK error cause.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.Context;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.dispatch.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.fetch.PpBeaconListFetcher;
import jp.evvetro.android.obfuscated.fetch.BeaconListRequest;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.tasks.BeaconDetectionCycle;

public final class BeaconManager {
    /**
     * Created lazily by the synchronized getInstance; the object itself holds no state.
     */
    private static BeaconManager instance = null;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public final void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            // A missing Bluetooth permission surfaces as a SecurityException from
            // checkBluetoothPermission, and start ends after logging it.
            checkBluetoothPermission(context);
        } catch (Exception e) {
            Logger.logPermissionError();
            return;
        }
        if (!NetworkHelper.isNetworkConnected(context)) {
            ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.BEACON, PPErrorCause.ErrorCause.NETWORK));
            return;
        }
        BeaconListRequest listRequest = new BeaconListRequest(context);
        boolean isBeaconListSynced = listRequest.syncBeaconList();
        PpBeaconListFetcher fetcher = new PpBeaconListFetcher(context);
        boolean isBeaconListFetched = fetcher.fetchBeaconList();
        // Both list sources run unconditionally, and detection goes ahead if either one succeeds.
        if (!(isBeaconListSynced || isBeaconListFetched)) {
            return;
        }
        // The start flag is persisted only when detection starts. Otherwise it is cleared, so
        // stop and restart see the beacon as not started.
        if (BeaconDetectionCycle.start(context)) {
            ErrorReporter.reportBeaconStarted(context);
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_beacon_start_flag", true);
            return;
        }
        PermissionFlags.clearBeaconStartFlag(context);
    }

    private static void checkBluetoothPermission(Context context) {
        // Both BLUETOOTH and BLUETOOTH_ADMIN are required; lacking either one throws.
        if (!(DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH_ADMIN") && DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH"))) {
            throw new SecurityException();
        }
    }

    public final void stop(Context context) {
        // Tears down only when PermissionFlags reports beacon detection as started.
        if (context != null && PermissionFlags.isBeaconStarted(context)) {
            stopService(context);
        }
    }

    private static void stopService(Context context) {
        BeaconDetectionCycle.stop(context);
        PermissionFlags.clearBeaconStartFlag(context);
    }

    public final void restart(Context context) {
        // Does nothing unless the beacon start permission is recorded and the OS check passes; an
        // exception from that check counts as unsupported.
        if (PermissionFlags.isStartPermissionsBeacon(context) && isOsVersionSupported()) {
            try {
                checkBluetoothPermission(context);
            } catch (SecurityException e) {
                Logger.logPermissionError();
                return;
            }
            // Starts detection again if the service was started, and otherwise stops it and clears
            // the start flag.
            if (PermissionFlags.isServiceStarted(context)) {
                // The result of start is not checked on this path, so the start flag is neither
                // set nor cleared here.
                BeaconDetectionCycle.start(context);
            } else {
                stopService(context);
            }
        }
    }

    private static boolean isOsVersionSupported() {
        try {
            return DeviceInfo.isOsVersionSupported();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.logError();
            return false;
        }
    }
}
