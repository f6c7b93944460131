/*
 * A batch task that runs every three hours: it refreshes credentials, matches the geoarea, beacon
 * and wifi services to the states reported by DeviceInfo, and refreshes the lists of each service
 * left running. execute first records its run time, then clears the cached credentials and
 * requests new ones. Only when that request succeeds does it stop services the states mark off,
 * restart ones it had earlier turned off, and fetch their lists. Whatever the credential result,
 * it may then create a device ID, and it always broadcasts completion to PPScheduleReceiver. Being
 * Serializable, an instance can be stored in TaskScheduler's saved job list.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;
import java.util.Date;

import jp.evvetro.android.obfuscated.fetch.PpBeaconListFetcher;
import jp.evvetro.android.obfuscated.fetch.BeaconListRequest;
import jp.evvetro.android.obfuscated.fetch.GeoAreaRequest;
import jp.evvetro.android.obfuscated.fetch.TokenRequest;
import jp.evvetro.android.obfuscated.fetch.WifiListRequest;
import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.sdkcontrol.SdkManager;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 3時間バッチ前準備タスククラス
 */
public class PrepareThreeHourBatchTask extends BatchTask implements Serializable {
    /**
     * A fixed UID lets copies serialized into the saved job file still deserialize while the class
     * stays compatible.
     */
    private static final long serialVersionUID = 8531245739641223373L;

    @Override
    public final String getTaskName() {
        // TaskScheduler.schedule uses this name as the entry key, so scheduling again replaces the
        // earlier entry; scheduleFirst prefixes it with "first_".
        return "prepare.three.hour.batch.task";
    }
    @Override
    public final long getTriggerTimeInterval() {
        // 3 h × 60 min × 60 s × 1000 ms = 10,800,000 ms.
        return 10800000L;
    }
    @Override
    public final long getTriggerTimeLimit() {
        // getTriggerTimeInterval + 1分
        return 10860000L;
    }

    @Override
    public final int execute(Context context) {
        // 本バッチ処理の実行時刻を保持。
        BatchScheduler.saveLastRun(context, "batch.three.hour", (new Date()).getTime());

        // 認証キーを読み直し、認証情報をクリア
        CredentialStore credentials = CredentialStore.getInstance(context);
        // Reloading the key and nulling the session token and access keys leaves no credentials
        // from an earlier run in the object returned by getInstance while the new request runs.
        credentials.appAuthKey = PrefsHelper.getString(context, "pp_common_data", "app_auth_key");
        credentials.sessionToken = null;
        credentials.accessKeyId = null;
        credentials.secretAccessKey = null;

        TokenRequest tokenRequest = new TokenRequest(context);
        // Everything in the if below depends on this result. On failure, no service is started,
        // stopped or refreshed, but the device ID step and the completion broadcast still run.
        boolean result = tokenRequest.requestCredentials();

        boolean c_wifi = false;
        boolean c_geoarea = false;
        boolean c_beacon = false;

        if (result) {

            // As read here, index 0 is geoarea, 1 is beacon and 2 is wifi; each is compared with
            // the locally started state of the same service.
            boolean[] config = DeviceInfo.getServiceStates(context);
            boolean c_device_geoarea = config[0];
            boolean c_device_beacon = config[1];
            boolean c_device_wifi = config[2];

            c_geoarea = PermissionFlags.isGeoareaStarted(context);
            c_beacon = PermissionFlags.isBeaconStarted(context);
            c_wifi = PermissionFlags.isWifiStarted(context);

            // Stop blocks: a service that is running while its config entry is false is stopped,
            // and its negative-off flag is set to true to mark that this batch turned it off.
            if (!c_device_geoarea && c_geoarea) {
                SdkManager.getInstance().stopGeoScan(context);
                PermissionFlags.setNegativeOffGeoarea(context, true);
            }
            if (!c_device_beacon && c_beacon) {
                SdkManager.getInstance().stopBeaconDetection(context);
                PermissionFlags.setNegativeOffBeacon(context, true);
            }
            if (!c_device_wifi && c_wifi) {
                SdkManager.getInstance().stopWifiScan(context);
                PermissionFlags.setNegativeOffWifi(context, true);
            }

            // Start blocks: a service that is off while its config entry is true is restarted only
            // when its stored negative-off flag is true, and the flag is then cleared. Example:
            // beacon config true, beacon not started, flag true → startBeaconDetection and flag
            // false; with the flag false it stays off.
            if (c_device_geoarea && !c_geoarea) {
                if (PrefsHelper.getBoolean(context, "pp_permission_data", "pp_negative_off_geoarea_flag")) {
                    SdkManager.getInstance().startGeoScan(context);
                    PermissionFlags.setNegativeOffGeoarea(context, false);
                }
            }
            if (c_device_beacon && !c_beacon) {
                if (PrefsHelper.getBoolean(context, "pp_permission_data", "pp_negative_off_beacon_flag")) {
                    SdkManager.getInstance().startBeaconDetection(context);
                    PermissionFlags.setNegativeOffBeacon(context, false);
                }
            }
            if (c_device_wifi && !c_wifi) {
                if (PrefsHelper.getBoolean(context, "pp_permission_data", "pp_negative_off_wifi_flag")) {
                    SdkManager.getInstance().startWifiScan(context);
                    PermissionFlags.setNegativeOffWifi(context, false);
                }
            }

            // geoarea
            c_geoarea = PermissionFlags.isGeoareaStarted(context);
            // The started states are read again because the stop and start blocks above may have
            // changed them, so lists are fetched only for the services running now.
            if (c_geoarea) {
                GeoAreaRequest geoareaRequest = new GeoAreaRequest(context);
                // GeoArea更新
                geoareaRequest.fetchGeoAreaList();
            }
            // beacon
            c_beacon = PermissionFlags.isBeaconStarted(context);
            if (c_beacon) {
                BeaconListRequest beaconListRequest = new BeaconListRequest(context);
                // The two beacon steps run in order and independently: a failed syncBeaconList is
                // only logged, and fetchBeaconList still runs.
                if (!beaconListRequest.syncBeaconList()) {
                    Logger.warn();
                }

                PpBeaconListFetcher beaconListFetcher = new PpBeaconListFetcher(context);
                // Beacon更新
                if (!beaconListFetcher.fetchBeaconList()) {
                    Logger.warn();
                }
            }
            // wifi
            c_wifi = PermissionFlags.isWifiStarted(context);
            if (c_wifi) {
                WifiListRequest wifiListRequest = new WifiListRequest(context);
                wifiListRequest.syncWifiList();
            }
        }

        // WRITE_EXTERNAL_STORAGEがまだ許可されてないならdeviceIDも生成しない
        if (!PermissionFlags.isServiceStarted(context)) {

            // A device ID is created only when all three hold: the service is not started, the API
            // level is 23 (M) or higher, and the permission is granted. Below API 23 this step is
            // skipped entirely.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                int res = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (res == PackageManager.PERMISSION_GRANTED) {
                    CredentialStore.getInstance(context).loadOrCreateDeviceId();
                }
            }
        }

        // 本バッチ処理の完了をPPScheduleReceiverに通達。
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        // This broadcast is sent on every run, whether or not the credential request succeeded.
        intent.setAction("jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION");
        context.sendBroadcast(intent);

        // Always returns 0, so failures inside the run are not reported through the return value.
        return 0;
    }

}
