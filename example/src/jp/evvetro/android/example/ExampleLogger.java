/*
 * Walks the data logger through opt-in, one collection and stop. Starting the logger with opt-in
 * set opens an activity. The example builds that activity from the recorded intent, prints the URL
 * its WebView loaded, and clicks its button; a repeating logger alarm for the location source can
 * then be read. A GPS last-known fix is set and the alarm's PendingIntent is sent by hand, then
 * the stored gps entry is read back. The setting screen opens the same way, and stop is checked
 * through the start flag and a fresh alarm lookup.
 */
package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ToggleButton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.PPLoggerReceiverControl;
import jp.evvetro.android.logger.activity.PPLoggerOptinActivity;
import jp.evvetro.android.logger.activity.PPLoggerSettingActivity;
import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;
import jp.evvetro.android.stubs.server.VendorServer;

/** The data logger: opt-in screen, an alarm collecting a location, the setting screen, stop. */
final class ExampleLogger {

    static void run(Application app, VendorServer server) throws Exception {
        PPLogger logger = PPLogger.getLogger(app);
        // With opt-in on, start opens an activity, taken at the next line; location is the only
        // data source set.
        logger.setOptin(true);
        logger.setDataSources("location");
        logger.start();
        Intent optin = shadowOf(app).getNextStartedActivity();
        HostListeners.print("logger start -> opens " + optin.getComponent().getShortClassName());
        // Robolectric only records started activities. Passing the intent to buildActivity and
        // calling setup runs the lifecycle through resume, so the screen's views exist to search.
        View screen = Robolectric.buildActivity(PPLoggerOptinActivity.class, optin).setup().get().getWindow().getDecorView();
        HostListeners.print("opt-in policy page -> " + shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
        // find matches the exact class, so this clicks the first plain Button and never a
        // CheckBox. The click comes before the alarm lookup, which expects the alarm to be
        // scheduled.
        find(screen, Button.class).performClick();
        ScheduledAlarm alarm = loggerAlarm(app);
        // The interval is in milliseconds and printed in whole minutes; e.g. 900000 ms prints 15.
        HostListeners.print("opt-in OK -> logging " + logger.getStartFlag() + ", alarm every " + alarm.interval / 60000
                + " min for " + shadowOf(alarm.operation).getSavedIntent().getStringExtra(PPLoggerReceiverControl.EXTRA_DATA_SOURCE));
        // The device has a GPS fix; the logger's alarm fires.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812); fix.setLongitude(139.7671); fix.setAccuracy(12);
        // The fix is set as the GPS provider's last known location, not delivered as a location
        // update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The alarm's PendingIntent is sent directly instead of moving the clock. The idle after
        // it runs the work queued on the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The map is keyed by provider and only the gps entry is taken. If none was stored, stored
        // is null and the next line throws.
        PPLoggerLocationDBUtil.LocationDBEntity stored = PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app).get("gps");
        HostListeners.print("alarm -> logger stored " + stored.provider + " " + stored.latitude + "," + stored.longitude + " accuracy " + stored.accuracy);
        logger.showSetting();
        Intent settingIntent = shadowOf(app).getNextStartedActivity();
        View setting = Robolectric.buildActivity(PPLoggerSettingActivity.class, settingIntent).setup().get().getWindow().getDecorView();
        HostListeners.print("showSetting -> opens " + settingIntent.getComponent().getShortClassName() + ", toggle " + find(setting, ToggleButton.class).getText());
        logger.stop();
        // After stop, loggerAlarm prints null when no alarm with the logger action is still
        // scheduled.
        HostListeners.print("logger stop -> logging " + logger.getStartFlag() + ", logger alarm " + loggerAlarm(app));
    }

    /** The logger's alarm among the SDK's alarms, or null. */
    private static ScheduledAlarm loggerAlarm(Application app) {
        // Checks each alarm the shadow AlarmManager holds and returns the first whose
        // PendingIntent's saved intent has the logger action.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped before the shadow lookup, which needs
            // one.
            if (alarm.operation != null && PPLoggerReceiverControl.PP_LOGGER_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The first view of exactly that class (a CheckBox is a Button too). */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: the loop descends only while this view is not the wanted class and
        // is a ViewGroup. A match in a child returns at once, so the first match in child order
        // wins.
        for (int i = 0; view.getClass() != type && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Compares classes exactly, not by instanceof, so subclasses never match. Returns null
        // when neither this view nor any descendant has that class.
        return view.getClass() == type ? type.cast(view) : null;
    }
}
