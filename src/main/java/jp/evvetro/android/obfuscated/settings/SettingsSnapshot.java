/*
 * Holds a mutable copy of the Wi-Fi scan settings, read once from the permission flags and the
 * settings store when it is built. The fields are public so the scan controller can edit them in
 * place. Later changes in storage are not picked up.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;

public final class SettingsSnapshot
{
    public boolean wifiStarted;
    public long wifiLowScanInterval;
    public long wifiHighScanInterval;
    public boolean wifiNoCreateVisitLog;
    public boolean wifiCreateSendDetectLog;
    
    public SettingsSnapshot(Context context)
    {
        wifiStarted = PermissionFlags.isWifiStarted(context);
        wifiLowScanInterval = SettingsStore.getWifiLowScanInterval(context);
        wifiHighScanInterval = SettingsStore.getWifiHighScanInterval(context);
        wifiNoCreateVisitLog = SettingsStore.getWifiNoCreateVisitLog(context);
        wifiCreateSendDetectLog = SettingsStore.getWifiCreateSendDetectLog(context);
    }
}
