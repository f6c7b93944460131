/*
 * Starts, refreshes, updates and stops geoarea tracking and keeps a start flag in
 * "pp_permission_data". start checks location permission and the network, fetches the geoarea list
 * and requires an enabled network or GPS provider. It then passes the best known location to
 * GeoAreaLocationTask and records the result in the flag. refreshGeoArea and updateGeoArea act
 * only when PermissionFlags reports geoarea as started. Exceptions inside start's main block and
 * inside refreshGeoArea are wrapped and sent to ErrorReporter instead of propagating.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.Context;
import android.location.LocationManager;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.dispatch.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.fetch.GeoAreaRequest;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.LocationHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.tasks.GeoAreaLocationTask;

public final class GeoAreaManager {
	/**
	 * Created lazily by the synchronized getInstance; the object itself holds no state.
	 */
	private static GeoAreaManager instance = null;

	private GeoAreaManager() {
	}

	public static synchronized GeoAreaManager getInstance() {
		if (instance == null) {
			instance = new GeoAreaManager();
		}
		return instance;
	}

	public final void start(Context context) {
		if (context == null) {
			return;
		}
		try {
			checkLocationPermission(context);
		} catch (SecurityException e) {
			Logger.logPermissionError();
			return;
		}
		if (!NetworkHelper.isNetworkConnected(context)) {
			ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.GEO_AREA, PPErrorCause.ErrorCause.NETWORK));
			return;
		}
		try {
			// A failed list fetch ends start without touching the start flag.
			boolean isGeofenceResynced = new GeoAreaRequest(context).fetchGeoAreaList();
			if (!isGeofenceResynced) {
				return;
			}
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// With both providers disabled, start returns without setting or clearing the flag.
			if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return;
			}
			// The flag is set only when processing the location succeeds; otherwise it is cleared.
			if (GeoAreaLocationTask.processLocation(context, LocationHelper.getBestLocation(context))) {
				ErrorReporter.reportGeoAreaStarted(context);
				PrefsHelper.putBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", true);
				return;
			}
			PermissionFlags.clearGeoareaStartFlag(context);
		} catch (Exception e) {
			ErrorReporter.reportException(context, ExceptionConverter.wrap(e));
		}
	}

	private static void checkLocationPermission(Context context) {
		// Either coarse or fine location is enough; only lacking both throws.
		if (!DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") && !DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			throw new SecurityException();
		}
	}

	public static void stop(Context context) {
		if (context != null) {
			// Clears task state and the flag whenever the context is non-null, with no permission
			// or started check.
			GeoAreaLocationTask.clearAll(context);
			PermissionFlags.clearGeoareaStartFlag(context);
		}
	}

	public final void refreshGeoArea(Context context) {
		try {
			// Here a missing permission throws into the catch below, so it goes to ErrorReporter
			// instead of only being logged.
			checkLocationPermission(context);
			if (PermissionFlags.isGeoareaStarted(context)) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					GeoAreaLocationTask.processLocation(context, LocationHelper.getBestLocation(context));
				} else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// This branch is reached only with both providers disabled; it clears all
					// geoarea state but leaves the start flag set.
					GeoAreaLocationTask.clearAll(context);
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportException(context, ExceptionConverter.wrap(e));
		}
	}

	public final void updateGeoArea(Context context) {
		// Runs only with a non-null context, a recorded start permission and the started flag set.
		if (context != null && PermissionFlags.isStartPermissionsGeoarea(context) && PermissionFlags.isGeoareaStarted(context)) {
			try {
				checkLocationPermission(context);
			} catch (SecurityException e) {
				Logger.logPermissionError();
				return;
			}
			GeoAreaLocationTask.updateLocation(context, LocationHelper.getBestLocation(context), true, true);
		}
	}
}
