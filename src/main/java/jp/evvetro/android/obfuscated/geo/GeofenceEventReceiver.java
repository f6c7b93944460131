package jp.evvetro.android.obfuscated.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.AppConfigStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.sdkcontrol.GeoAreaManager;
import jp.evvetro.android.obfuscated.util.WakeLockManager;
import jp.evvetro.android.tasks.GeoAreaLocationTask;
import jp.evvetro.android.tasks.GeoAreaSessionTask;
import jp.evvetro.android.tasks.GeofenceEventTask;
import jp.evvetro.android.tasks.HandlerThreadPool;

/**
 * Receives the geofence transitions and the location updates that GeofenceManager registers, and
 * passes them to the geo-area tasks on the geo-area thread.
 */
public final class GeofenceEventReceiver extends BroadcastReceiver {

    /**
     * These actions tie each PendingIntent in GeofenceManager to its branch in onReceive.
     */
    static final String ACTION_GEOFENCE = "jp.evvetro.android.geo.receiver.GEOFENCE_ACTION";
    static final String ACTION_LOCATION = "jp.evvetro.android.geo.receiver.LOCATION_ACTION";

    @Override
    public final void onReceive(Context context, final Intent intent) {
        // The application context is kept because the task runs after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = null;
                try {
                    // The lock is taken on the geo-area thread and released in finally. This also
                    // happens after the early return or an exception.
                    lock = WakeLockManager.acquireWakeLock(appContext, GeoAreaManager.class);
                    // Location updates start with the SDK even while geo-area monitoring is off. The
                    // initial trigger of new geofences can arrive before GeoAreaManager.start sets the
                    // start flag, so geofence events need only the monitoring the host asked for.
                    final boolean isMonitoring = ACTION_GEOFENCE.equals(intent.getAction())
                            ? PermissionFlags.isStartPermissionsGeoarea(appContext) : PermissionFlags.isGeoareaStarted(appContext);
                    // A remote stop overrides both monitoring flags.
                    if (!isMonitoring || PermissionFlags.isRemoteStopGeoarea(appContext)) {
                        return;
                    }
                    if (ACTION_GEOFENCE.equals(intent.getAction())) {
                        onGeofencingEvent(appContext, GeofencingEvent.fromIntent(intent));
                    } else if (ACTION_LOCATION.equals(intent.getAction())) {
                        // Provider on/off notices arrive on the same PendingIntent without a location.
                        final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                        if (null != location) {
                            GeoAreaLocationTask.updateLocation(appContext, location, false, false);
                        }
                    }
                } catch (Exception e) {
                    // Reporting here keeps any exception from reaching the geo-area thread.
                    ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
                } finally {
                    WakeLockManager.releaseWakeLock(GeoAreaManager.class, lock);
                }
            }
        };
        // onReceive only posts the task, so no wake lock is held between this post and the start
        // of the task.
        HandlerThreadPool.getInstance(appContext).postToGeoAreaThread(task);
    }

    private static void onGeofencingEvent(Context context, GeofencingEvent event) {
        // An event with an error is dropped: no session enters or exits, and nothing is
        // re-registered.
        if (event.hasError()) {
            return;
        }
        final int transition = event.getGeofenceTransition();
        // The tracking geofence never opens or closes a session. Only its exit leads to the
        // re-registration below.
        boolean isTrackingLeft = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            final String requestId = geofence.getRequestId();
            if (GeofenceManager.POLYGON_TRACKING_ID.equals(requestId)) {
                isTrackingLeft = Geofence.GEOFENCE_TRANSITION_EXIT == transition;
            } else if (Geofence.GEOFENCE_TRANSITION_ENTER == transition) {
                // The request ID is the area ID that GeofenceManager registered.
                GeoAreaSessionTask.enter(context, requestId);
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
                GeoAreaSessionTask.exit(context, requestId);
            }
        }
        // Without a location every polygon session would be exited, so only events with one count.
        if (null != event.getTriggeringLocation()) {
            GeofenceEventTask.handleGeofenceEvent(context, event);
        }
        // The device left the tracking geofence: it is moved to the current location.
        if (isTrackingLeft) {
            GeofenceManager.getInstance(context).refreshGeofences(AppConfigStore.isGeoareaPolygonEnabled(context));
        }
    }
}
