/*
 * Applies a server-sent stop bitmask to five SDK features: the whole SDK, beacon detection,
 * geo-area scanning, Wi-Fi scanning and error logging. applyStopFlags turns the mask into named
 * on/off entries through StopFlag and routes each entry to a per-feature method. Each per-feature
 * method compares the requested state with the one stored in the permission preferences and acts
 * only on a change. It stores the new flag, then halts the feature if it is running, or, when
 * resuming, restarts it only if the app had asked for it. The restarts use SdkManager's post
 * methods, which skip the app-request bookkeeping.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.Context;

import java.util.Map;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.common.StopFlag;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.Logger;

public final class RemoteStopController {

    /**
     * A value of 0 lifts every stop directly. Any other value from -1 up is decoded by StopFlag,
     * so a feature missing from the decoded map keeps its current state.
     */
    public final void applyStopFlags(Context context, int flags) {
        // A null context or a value below -1 is ignored without changing anything.
        if (context == null || flags < -1) return;

        // 0 clears every remote stop
        if (flags == 0) {
            applyPpsdkStop(context, false);
            applyBeaconStop(context, false);
            applyGeoareaStop(context, false);
            applyWifiStop(context, false);
            applyErrorLogStop(context, false);
            return;
        }

        // Entries with a null key or value, and keys matching none of the five flag names, are
        // skipped.
        Map<String, Boolean> stopFlags = StopFlag.buildStopFlagMap(flags);
        for (Map.Entry<String, Boolean> entry : stopFlags.entrySet()) {
            if (entry != null && null != entry.getKey()
                    && null != entry.getValue()) {
                String key = entry.getKey();
                boolean isStop = entry.getValue();
                if (key.equals(StopFlag.PPSDK_STOP.name())) {
                    applyPpsdkStop(context, isStop);
                } else if (key.equals(StopFlag.BEACON_STOP.name())) {
                    applyBeaconStop(context, isStop);
                } else if (key.equals(StopFlag.GEOAREA_STOP.name())) {
                    applyGeoareaStop(context, isStop);
                } else if (key.equals(StopFlag.WIFI_STOP.name())) {
                    applyWifiStop(context, isStop);
                } else if (key.equals(StopFlag.ERROR_LOG_STOP.name())) {
                    applyErrorLogStop(context, isStop);
                }
            }
        }
    }

    private void applyPpsdkStop(Context context, boolean isStop) {
        // When the states already match, the method returns at once, so applying the same mask
        // again never re-stops or restarts the SDK.
        if (PermissionFlags.isRemoteStopPpsdk(context) == isStop) {
            // do nothing
        } else {
            // The flag is stored before any task is posted, so the queued start or stop runs with
            // the new value already saved.
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag", isStop);

            if (isStop) {
                if (PermissionFlags.isServiceStarted(context)) {
                    SdkManager.getInstance().postStopSdk(context);
                }
            } else {
                if (PermissionFlags.isStartPermissionsPpsdk(context)) {
                    // The SDK resumes only if the app had called startSdk. The auth key saved at
                    // the last start is reused, and the listener passed is null.
                    String authKey = PrefsHelper.getString(context, "pp_common_data", "app_auth_key");
                    SdkManager.getInstance().postStartSdk(context, authKey, null);
                }
            }
        }
    }

    private void applyBeaconStop(Context context, boolean isStop) {
        // Beacon resume goes through restartBeaconDetection, which still needs a supported OS
        // version. A stop is posted only when beacon detection is recorded as started.
        if (PermissionFlags.isRemoteStopBeacon(context) == isStop) {
            // do nothing
        } else {
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag", isStop);

            if (isStop) {
                if (PermissionFlags.isBeaconStarted(context)) {
                    SdkManager.getInstance().postStopBeaconDetection(context);
                }
            } else {
                if (PermissionFlags.isStartPermissionsBeacon(context)) {
                    SdkManager.getInstance().restartBeaconDetection(context);
                }
            }
        }
    }

    private void applyGeoareaStop(Context context, boolean isStop) {
        if (PermissionFlags.isRemoteStopGeoarea(context) == isStop) {
            // do nothing
        } else {
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag", isStop);

            if (isStop) {
                if (PermissionFlags.isGeoareaStarted(context)) {
                    SdkManager sdkManager = SdkManager.getInstance();
                    if (context != null) {
                        sdkManager.postStopGeoScanTask(context);
                    }
                }
            } else {
                if (PermissionFlags.isStartPermissionsGeoarea(context)) {
                    SdkManager sdkManager = SdkManager.getInstance();
                    // Geo-area resume also requires the app's SDK start request, which the beacon
                    // and Wi-Fi resume paths here do not check.
                    if (context != null && PermissionFlags.isStartPermissionsPpsdk(context)) {
                        sdkManager.postGeoScanTask(context);
                    }
                }
            }
        }
    }

    private void applyWifiStop(Context context, boolean isStop) {
        if (PermissionFlags.isRemoteStopWifi(context) == isStop) {
            // do nothing
        } else {
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag", isStop);

            if (isStop) {
                if (PermissionFlags.isWifiStarted(context)) {
                    SdkManager.getInstance().postStopWifiScan(context);
                }
            } else {
                if (PermissionFlags.isStartPermissionsWifi(context)) {
                    SdkManager sdkManager = SdkManager.getInstance();
                    if (context != null) {
                        sdkManager.postStartWifiScan(context);
                    }
                }
            }
        }
    }

    /**
     * Once written, the preference keeps the new value even if getting or updating PPLogger
     * throws; the exception is logged and not passed on.
     */
    private static void applyErrorLogStop(Context context, boolean isStop) {
        if (PermissionFlags.hasErrorLog(context) == isStop) {
            // do nothing
        } else {
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_error_log", isStop);
            try {
                PPLogger logger = PPLogger.getLogger(context);
                logger.setStopFlagOfErrorLog(isStop);
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.error();
            }
        }
    }
}
