/*
 * Returns the last Wi-Fi scan results from WifiManager when DeviceInfo.hasPermission reports
 * ACCESS_WIFI_STATE, and null otherwise.
 */
package jp.evvetro.android.obfuscated.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi scanner utility.
 */
public final class WifiScanner {

    private WifiScanner() {
    }

    @SuppressLint("WifiManagerPotentialLeak")
    public static List<ScanResult> getScanResults(final Context context) {
        List<ScanResult> ret = null;
        // Returns null when the permission check fails, the service is unavailable, or
        // getScanResults throws. The method only reads existing results and does not start a new
        // scan.
        if (DeviceInfo.hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                try {
                    ret = wifiManager.getScanResults();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
