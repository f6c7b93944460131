/*
 * Exercises the process-wide PPLogger under Robolectric. It covers the opt-in and setting screens,
 * the collection alarms that data sources and intervals arm, and the locations an alarm or a
 * cooperation call stores. It also covers user data, the app key on error rows, the log-count
 * query and a version check. Every test gets the logger through logger(), which turns logging off
 * first, since the instance and its settings outlive a test. Alarms are read back through the
 * shadow AlarmManager, and screens are built from the exact intent the logger started and then
 * searched by view class.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerReceiverControl;
import jp.evvetro.android.logger.activity.PPLoggerOptinActivity;
import jp.evvetro.android.logger.activity.PPLoggerSettingActivity;
import jp.evvetro.android.logger.config.PPLoggerDeviceConfig;
import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;
import jp.evvetro.android.logger.db.PPLoggerLoggingDBUtil;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** getLogger keeps one instance per process; each test starts it from logging off. */
    private PPLogger logger() {
        PPLogger logger = PPLogger.getLogger(app);
        // stop resets logging to off and, as the stop test shows, cancels the alarm, so each
        // test's alarm count starts from zero.
        logger.stop();
        return logger;
    }

    /** The logger's alarms (a boot also wakes the SDK's own PPScheduleReceiver, which arms others). */
    private List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped, and only those whose saved intent has the
            // logger's action are kept.
            if (alarm.operation != null
                    && PPLoggerReceiverControl.PP_LOGGER_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    /** start() with optin "true" opens the opt-in screen, built as the started intent names it. */
    private PPLoggerOptinActivity startOptin(PPLogger logger) {
        // Opt-in plus a data source makes start() show the opt-in screen instead of turning
        // logging on; the start flag stays false until the user agrees.
        logger.setOptin(true);
        logger.setDataSources("location");
        logger.start();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PPLoggerOptinActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(logger.getStartFlag());
        // The activity is built from the started intent itself, so it sees the same extras the
        // logger sent.
        return Robolectric.buildActivity(PPLoggerOptinActivity.class, intent).setup().get();
    }

    /** The first view of exactly this class (a CheckBox is a Button too). */
    private static <T extends View> T find(View view, Class<T> type) {
        // Exact class match, searched depth first in child order, returns the first such view;
        // null when there is none.
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View content(Activity activity) {
        // android.R.id.content is the frame holding the activity's own layout.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void optinOkWithTheBoxTickedTurnsLoggingOnAndArmsTheAlarm() {
        PPLogger logger = logger();
        PPLoggerOptinActivity optin = startOptin(logger);
        assertEquals("https://sdk-vendor.example/policy/logger-policy-android-1.0.html",
                shadowOf(find(content(optin), WebView.class)).getLastLoadedUrl());
        assertTrue(find(content(optin), CheckBox.class).isChecked());

        find(content(optin), Button.class).performClick();

        // OK with the box ticked closes the screen, turns logging on and arms one repeating alarm.
        assertTrue(optin.isFinishing());
        assertTrue(logger.getStartFlag());
        assertEquals(1, alarms().size());
        // 15 minutes is 900 000 ms, the interval a location source gets when none was set.
        assertEquals(15 * 60 * 1000L, alarms().get(0).interval);
    }

    @Test
    public void optinOkUntickedRecordsTheChoiceOnly() {
        PPLogger logger = logger();
        PPLoggerOptinActivity optin = startOptin(logger);
        // Clicking the box unticks it before OK.
        find(content(optin), CheckBox.class).performClick();

        find(content(optin), Button.class).performClick();

        assertTrue(optin.isFinishing());
        assertFalse(logger.getStartFlag());
        assertTrue(alarms().isEmpty());
        // The choice is recorded: the next start() opens no opt-in screen.
        logger.start();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingScreenToggleTurnsLoggingOffAndOn() {
        PPLogger logger = logger();
        logger.setDataSources("location");
        // No opt-in is set here, so start() turns logging on at once and the screen opens with the
        // toggle on.
        logger.start();
        logger.showSetting();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PPLoggerSettingActivity.class.getName(), intent.getComponent().getClassName());
        Activity setting = Robolectric.buildActivity(PPLoggerSettingActivity.class, intent).setup().get();
        ToggleButton toggle = find(content(setting), ToggleButton.class);
        assertTrue(toggle.isChecked());

        // Each click flips logging and its alarm together: off cancels it, on arms exactly one
        // again.
        toggle.performClick();
        assertFalse(logger.getStartFlag());
        assertTrue(alarms().isEmpty());

        toggle.performClick();
        assertTrue(logger.getStartFlag());
        assertEquals(1, alarms().size());
    }

    @Test
    public void dataSourcesAndIntervalsChangeWhatTheAlarmsCollect() {
        PPLogger logger = logger();
        // With no data source selected there is nothing to collect, so start() arms no alarm.
        logger.start();
        assertTrue(alarms().isEmpty());

        logger.setDataSources("location");
        assertEquals(15 * 60 * 1000L, alarms().get(0).interval);
        // The interval is given in minutes under the source name but read back under
        // "location_interval"; 5 minutes re-arms the one alarm at 300 000 ms instead of adding
        // another.
        logger.setCfgInterval("location", 5);
        assertEquals(5, logger.getCfgInterval("location_interval"));
        assertEquals(1, alarms().size());
        assertEquals(5 * 60 * 1000L, alarms().get(0).interval);
        assertEquals("location", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("data_source"));

        // A name that is not exactly "location" changes nothing: the location source stays on.
        logger.setDataSource("Location!", false);
        assertTrue(logger.getDataSource("location"));
        logger.setDataSource("location", false);
        assertFalse(logger.getDataSource("location"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmStoresTheBestPlatformLocationAndStopCancelsTheAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS reports 10 m accuracy and network 500 m, at different places, so the stored latitude
        // shows which fix was kept.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 35.68, 139.76, 10));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 34.7, 135.5, 500));
        PPLogger logger = logger();
        logger.setDataSources("location");
        logger.start();

        // Firing the alarm's PendingIntent delivers the broadcast; idling the main looper runs the
        // receiver.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric hands an explicit broadcast to a manifest receiver once per intent filter, so
        // the row is stored twice here (once on a device); the per-provider view hides that.
        HashMap<String, PPLoggerLocationDBUtil.LocationDBEntity> stored = PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app);
        // Only the GPS entry exists: the 10 m fix was stored and the 500 m one was not.
        assertEquals(1, stored.size());
        assertEquals(35.68, stored.get(LocationManager.GPS_PROVIDER).latitude, 1e-9);
        assertEquals(10, stored.get(LocationManager.GPS_PROVIDER).accuracy, 1e-9);

        logger.stop();
        assertFalse(logger.getStartFlag());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootArmsTheAlarmAgainOnlyWhileLoggingIsOn() {
        PPLogger logger = logger();
        logger.setDataSources("location");
        logger.start();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm by hand, as a reboot would, leaves the boot broadcast as the only
        // way back.
        alarmManager.cancel(alarms().get(0).operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // While logging is on, the boot broadcast re-arms exactly one logger alarm.
        assertEquals(1, alarms().size());

        logger.stop();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After stop() the same broadcast arms none.
        assertTrue(alarms().isEmpty());
    }

    private static Location location(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Time is now so the fix is current; the callers choose provider, place and accuracy.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void userDataKeepsValues() {
        PPLogger logger = logger();
        logger.setUserData("exid", "a");
        logger.setUserData("team", "b");
        // Setting "exid" again replaces "a" with "c", so the map holds two keys, not three.
        logger.setUserData("exid", "c");
        assertEquals("c", logger.getUserData("exid"));
        HashMap<String, String> all = logger.getUserDataHash();
        assertEquals(2, all.size());
        assertEquals("b", all.get("team"));
    }

    /** The key setAppAuthKey gave comes back, the SDK's when none was given, and an error row carries it. */
    @Test
    public void appAuthKeyIsTheSetOneElseTheSdksAndErrorRowsCarryIt() throws Exception {
        PPLogger logger = logger();
        // With no key set on the logger, getAppAuthKey falls back to the value the SDK keeps under
        // "app_auth_key" in its common preferences.
        app.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE).edit().putString("app_auth_key", "sdk-key").commit();
        assertEquals("sdk-key", logger.getAppAuthKey());
        logger.setAppAuthKey("k-2");
        assertEquals("k-2", logger.getAppAuthKey());

        // The error row can appear after this call returns, so the loop polls up to 100 times, 50
        // ms apart, about 5 s.
        PPLoggerErrorLogTask.generateErrorLog(app, ExceptionConverter.wrap(new IOException("read failed")));
        List<Pair<Long, String>> rows = null;
        for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++) {
            Thread.sleep(50);
            // A cutoff a minute ahead takes in every row stored so far.
            rows = PPLoggerLoggingDBUtil.getAllLogBeforeDate(app, new Date(System.currentTimeMillis() + 60000));
        }
        assertEquals(1, rows.size());
        // The row carries the logger's own key, not "sdk-key", between & separators.
        assertTrue(rows.get(0).second, rows.get(0).second.contains("&app_key=k-2&"));
    }

    @Test
    public void sendCooperationLocationAnswersAsTheCooperationModeSays() {
        PPLogger logger = logger();
        Location location = location(LocationManager.GPS_PROVIDER, 35.0, 135.0, 5);
        // With cooperation mode off the call returns false and stores nothing.
        assertFalse(logger.sendCooperationLocation(location, 0));
        assertTrue(PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app).isEmpty());

        PPLoggerCfgManager.getManager(app).setSysValue("cooperation_mode", true);
        assertTrue(logger.sendCooperationLocation(location, 0));
        // Rows are keyed by provider name, "gps" here.
        assertEquals(135.0, PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app).get("gps").longitude, 1e-9);
        // A null location is refused even with the mode on.
        assertFalse(logger.sendCooperationLocation(null, 0));
        // A later location of the same provider is the one the per-provider view gives.
        assertTrue(logger.sendCooperationLocation(location(LocationManager.GPS_PROVIDER, 35.5, 135.5, 5), 0));
        assertEquals(135.5, PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app).get("gps").longitude, 1e-9);
    }

    /** Error rows are counted by their exact type, as the oldest-row delete matches them. */
    @Test
    public void logCountOfATypeCountsThatTypeOnly() throws Exception {
        PPLoggerLoggingDBUtil.saveLogData(app, "cp_type=error&error_code=1");
        PPLoggerLoggingDBUtil.saveLogData(app, "cp_type=errors&error_code=2");
        // Two rows, but only the one whose type is exactly "error" counts; "errors" is not a
        // prefix match.
        assertEquals(1, PPLoggerLoggingDBUtil.getLogCountOfLogCpType(app, "error"));
    }

    /** The one logger of the process keeps the application, not the screen that asked for it. */
    @Test
    public void getLoggerFromAnActivityKeepsTheApplication() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The private field is read reflectively, as no getter exposes it.
        Field context = PPLogger.class.getDeclaredField("context");
        context.setAccessible(true);
        // assertSame shows the stored object is the application itself, not the activity passed
        // in.
        assertSame(app, context.get(PPLogger.getLogger(activity)));
    }

    @Test
    public void jellyBeanOrHigherHoldsFromAndroid41AndForOnePartReleases() throws Exception {
        // setVersionRelease changes Build.VERSION.RELEASE, the string the check parses: "4.1.2"
        // and the one-part "14" pass, "4.0.4" does not.
        ShadowBuild.setVersionRelease("4.1.2");
        assertTrue(PPLoggerDeviceConfig.isJellyBeanOrHigher());
        ShadowBuild.setVersionRelease("14");
        assertTrue(PPLoggerDeviceConfig.isJellyBeanOrHigher());
        ShadowBuild.setVersionRelease("4.0.4");
        assertFalse(PPLoggerDeviceConfig.isJellyBeanOrHigher());
    }

    @Test
    public void serviceStartAsksForLocationPermissionWhenTheCfgListsLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing an Activity rather than the application lets the start ask for runtime
        // permissions; the listener is empty since only that request is checked.
        PPSDKManager.serviceStartWithAppId(activity, "app-key", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
            }

            @Override
            public void onFailureServiceStart(int statusCode) {
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request carries the storage request code while its permission list includes fine
        // location.
        assertEquals(PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
