/*
 * Drives the SDK's geo-area monitoring through a scripted walk. It turns on the GPS and network
 * providers, reports a fix away from both areas, and starts monitoring. It then feeds GPS fixes
 * into the circle area, away, into the polygon area and away again. After each fix, settle drains
 * the main looper and the SDK's main and geo-area threads, so each move is handled before the
 * next. A send_log_alarm broadcast then flushes the queued logs, this part's geo lines are printed
 * sorted, monitoring stops, and the remaining location listeners are counted.
 */
package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.HandlerThreadPool;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * Geo-area monitoring started, the device walks into and out of the circle area and the polygon
 * area of stubs/data, monitoring stopped.
 */
final class ExampleGeo {

    static void run(Application app, VendorServer server) throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The server's log count before this part; only lines after this index are printed later,
        // so logs from earlier parts are left out.
        int sent = server.getLogLines().size();
        // This fix is reported before monitoring starts, so the device is already away from both
        // areas when the SDK starts.
        moveTo(app, "away", 35.6900, 139.7700);
        PPSDKManager.startGeofenceMonitoring(app);
        ExampleHostApp.waitFor(() -> PPSDKManager.isGeoAreaStarted(app));
        HostListeners.print("startGeofenceMonitoring -> isGeoAreaStarted " + PPSDKManager.isGeoAreaStarted(app));
        // Lets the work the start posted finish before the first move.
        settle(app);
        moveTo(app, "in the circle", 35.681236, 139.767125);
        moveTo(app, "away", 35.6900, 139.7700);
        moveTo(app, "in the polygon", 35.6855, 139.7580);
        moveTo(app, "away", 35.6900, 139.7700);
        // The daily log send (an alarm without a log type) posts every queued log.
        app.sendBroadcast(new Intent(app, PPScheduleReceiver.class).setAction("send_log_alarm"));
        settle(app);
        // subList from sent keeps only this part's lines. The regex drops everything up to
        // cp_type= and from &cp_sessionid or &cp_os on; e.g. "...cp_type=geo&a=1&cp_os=x" becomes
        // "geo&a=1". Sorting makes the output independent of send order.
        server.getLogLines().subList(sent, server.getLogLines().size()).stream().filter(l -> l.contains("cp_type=geo"))
                .map(l -> l.replaceAll(".*cp_type=|&cp_sessionid.*|&cp_os.*", "")).sorted()
                .forEach(l -> HostListeners.print("log " + l));
        PPSDKManager.stopGeofenceMonitoring(app);
        settle(app);
        // Prints how many location update listeners the shadow LocationManager still holds after
        // the stop.
        HostListeners.print("stopGeofenceMonitoring -> isGeoAreaStarted " + PPSDKManager.isGeoAreaStarted(app)
                + ", location listeners " + shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    /** The device reports a location, as its GPS would. */
    static void moveTo(Application app, String where, double latitude, double longitude) throws InterruptedException {
        HostListeners.print("device " + where);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both timestamps come from the current clocks, so the fix carries the present wall-clock
        // and elapsed-realtime times.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle(app);
    }

    /** Lets the main looper and the SDK's main and geo-area threads finish what the move caused. */
    static void settle(Application app) throws InterruptedException {
        // Four rounds, because work on one thread can post more work to another. Each round idles
        // the main looper, then waits until a marker posted to the SDK's main thread and geo-area
        // thread has run on both.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(2);
            HandlerThreadPool.getInstance(app).postToMainThread(done::countDown);
            HandlerThreadPool.getInstance(app).postToGeoAreaThread(done::countDown);
            // The 15-second timeout bounds a stuck thread. The await result is ignored, so a
            // timeout just moves on to the next round.
            done.await(15, TimeUnit.SECONDS);
        }
        // A last idle runs whatever the final round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
