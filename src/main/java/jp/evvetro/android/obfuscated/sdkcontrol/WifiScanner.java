/*
 * Lazily created singleton that starts and stops Wi-Fi monitoring. Starting checks the Wi-Fi
 * permissions and requires a network connection; without one, it broadcasts a network error cause
 * and stops. It then syncs the Wi-Fi list through WifiListRequest and asks ScanController to start
 * only if that sync succeeds. A successful start is reported and sets "pp_wifi_start_flag" in
 * "pp_permission_data", while a refused start clears the flag. Stopping halts ScanController and
 * clears the same flag.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.Manifest;
import android.content.Context;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.dispatch.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.fetch.WifiListRequest;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.ScanController;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;

public final class WifiScanner {

    private static WifiScanner instance = null;

    private WifiScanner() {}

    /**
     * The method is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized WifiScanner getInstance() {
        if (instance == null) {
            instance = new WifiScanner();
        }
        return instance;
    }

    /**
     * Wifiのモニタリングを開始します。
     * <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />
     * <uses-permission android:name="android.permission.CHANGE_WIFI_STATE" />
     * の有無を確認します。
     * @param context コンテキスト
     */
    public final void startWifiMonitoring(Context context) {
        if (context == null) { return; }

        try {
            // A missing permission only throws into the catch below and is logged; it does not end
            // the start sequence.
            boolean enable = (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) && DeviceInfo.hasPermission(context,
                    Manifest.permission.CHANGE_WIFI_STATE));
            if (!enable) {
                throw new SecurityException();
            }
        } catch (SecurityException e) {
            Logger.logSecurityException();
        }

        // サーバから設定取得
        if (!NetworkHelper.isNetworkConnected(context)) {
            ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.WIFI, PPErrorCause.ErrorCause.NETWORK));
            return;
        }
        WifiListRequest wifiListRequest = new WifiListRequest(context);
        boolean result = wifiListRequest.syncWifiList();
        // If the sync fails, the method returns without starting a scan or touching the start
        // flag.
        if (result) {
            // Wifiをスキャン(事前にスキャン許可されているかのチェック)
            if (ScanController.getInstance().start(context)) {
                ErrorReporter.reportWifiStarted(context);

                PrefsHelper.putBoolean(context, "pp_permission_data", "pp_wifi_start_flag",
                        true);
            } else {
                PermissionFlags.clearWifiStartFlag(context);
            }
        }
    }

    /**
     * Wifiのモニタリングを終了します。
     * @param context コンテキスト
     */
    public final void stopWifiMonitoring(Context context) {
        if (context == null) { return; }

        // Scanning is stopped before the start flag is cleared, so the flag is reset even when no
        // scan was running.
        ScanController.getInstance().stop(context);
        PermissionFlags.clearWifiStartFlag(context);
    }
}
