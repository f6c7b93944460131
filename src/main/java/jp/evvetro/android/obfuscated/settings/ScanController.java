/*
 * Keeps one process-wide settings snapshot, loaded on first use, and drives the Wi-Fi scan service
 * from it. Every public method loads the snapshot if needed and then reads or edits its fields.
 * The interval setters, refresh and the alarm hook restart the service only while the started flag
 * is set, so a change reaches a running scan without starting a stopped one. Start and stop flip
 * that flag, and stop also ends all Wi-Fi sessions before it stops the service.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.session.TagType;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class ScanController
{
    private static ScanController instance = new ScanController();
    /**
     * Built from the first context passed in. Later calls keep this object, so its values are the
     * first load plus any edits made here.
     */
    private SettingsSnapshot snapshot = null;
    
    public static ScanController getInstance()
    {
        return instance;
    }
    
    private void ensureSnapshot(Context context)
    {
        if (snapshot == null) {
            snapshot = new SettingsSnapshot(context);
        }
    }
    
    public final SettingsSnapshot getSnapshot(Context context)
    {
        ensureSnapshot(context);
        return snapshot;
    }
    
    public final void setLowScanInterval(Context context, int interval)
    {
        ensureSnapshot(context);
        // Only the in-memory snapshot changes here. The int is widened to the long field.
        snapshot.wifiLowScanInterval = interval;
        if (snapshot.wifiStarted) {
            startScanService(context, null);
        }
    }
    
    public final void setHighScanInterval(Context context, int interval)
    {
        ensureSnapshot(context);
        snapshot.wifiHighScanInterval = interval;
        if (snapshot.wifiStarted) {
            startScanService(context, null);
        }
    }
    
    public final void setNoCreateVisitLog(Context context, boolean noCreate)
    {
        ensureSnapshot(context);
        // Stored without touching the service. The event dispatcher reads this flag when it
        // handles sightings.
        snapshot.wifiNoCreateVisitLog = noCreate;
    }
    
    public final void setCreateSendDetectLog(Context context, boolean create)
    {
        ensureSnapshot(context);
        snapshot.wifiCreateSendDetectLog = create;
    }
    
    public final boolean start(Context context)
    {
        ensureSnapshot(context);
        snapshot.wifiStarted = true;
        // The flag is set before the service call, so it stays true even if the start fails and
        // false is returned.
        return startScanService(context, null);
    }
    
    public final boolean stop(Context context)
    {
        ensureSnapshot(context);
        snapshot.wifiStarted = false;
        // Sessions are ended before the service is stopped, and they stay ended even if stopping
        // throws.
        SessionManager.getInstance().endAllSessions(context, TagType.WIFI);
        try {
            Intent intent = new Intent(context.getApplicationContext(), PPWifiScanService.class);
            context.stopService(intent);
        }
        catch (SecurityException e) {
            SdkException exception = ExceptionConverter.wrap(e);
            ErrorReporter.report(context, exception);
            return false;
        }
        return true;
    }
    
    public final void refresh(Context context)
    {
        ensureSnapshot(context);
        if (snapshot.wifiStarted) {
            startScanService(context, null);
        }
    }
    
    public final void onAlarmTimeEvent(Context context)
    {
        ensureSnapshot(context);
        if (snapshot.wifiStarted)
            startScanService(context, "process_on_alarm_time_event");
    }
    
    /**
     * Returns true only when startService names a component. A SecurityException is wrapped,
     * reported and turned into false instead of being thrown.
     */
    private static boolean startScanService(Context context, String command)
    {
        boolean isSuccess = false;
        try {
            Intent intent = new Intent(context.getApplicationContext(), PPWifiScanService.class);
            if (command != null) {
                intent.putExtra("command", command);
            }
            ComponentName result = context.startService(intent);
            if (result != null) {
                isSuccess = true;
            }
        }
        catch (SecurityException e) {
            SdkException exception = ExceptionConverter.wrap(e);
            ErrorReporter.report(context, exception);
        }
        return isSuccess;
    }
}
