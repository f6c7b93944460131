/*
 * Builds the ibeacon_act event that reports a USER activity with device details, an optional
 * custom id, the advertising id and four permission flags. buildParams writes the fixed fields
 * first, then appendPermissionFlags derives the flags from stored settings and from the app's
 * manifest. Each flag is sent as a single-digit string.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

public final class UserActivityRequest extends BaseEvent {
	public UserActivityRequest(Context context) {
		super(context);
	}

	@Override
	protected final String getType() {
		return "ibeacon_act";
	}

	@Override
	protected final void buildParams() {

		uriBuilder.appendQueryParameter("cp_tccm", getVersionCode());

		uriBuilder.appendQueryParameter("cp_act", "USER");

		uriBuilder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());

		uriBuilder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());

		String customId = SettingsStore.getCustomId(context);
		// ex_id is sent only when a non-empty custom id is stored.
		if (!TextUtils.isEmpty(customId)) {
			uriBuilder.appendQueryParameter("ex_id", customId);
		}

		uriBuilder.appendQueryParameter("adid", getAdvertisingId());

		appendPermissionFlags();
	}

	/**
	 * The push, Bluetooth and Wi-Fi flags default to "0" and become "1" when their stored setting
	 * is on; the location flag comes from getLocationPermission.
	 */
	private void appendPermissionFlags() {
		String pushPermission = "0";
		String locationPermission;
		String bluetoothPermission = "0";
		String wifiPermission = "0";
		if (SettingsStore.getActiveNotification(context)) {
			pushPermission = "1";
		}
		locationPermission = getLocationPermission(context);
		if (PermissionFlags.isBeaconStarted(context)) {
			bluetoothPermission = "1";
		}
		if (PermissionFlags.isWifiStarted(context)) {
			wifiPermission = "1";
		}

		uriBuilder.appendQueryParameter("cp_rmt_pm", pushPermission);
		uriBuilder.appendQueryParameter("cp_loc_pm", locationPermission);
		uriBuilder.appendQueryParameter("cp_bl_pm", bluetoothPermission);
		uriBuilder.appendQueryParameter("cp_wf_pm", wifiPermission);
		new StringBuilder("UserStatisticsLogEntity#appendPushAndQup:PushPermission：").append(pushPermission)
				.append(" LocationPremission：").append(locationPermission).append(" BluetoothPermission：").append(bluetoothPermission)
				.append(" WiFiPermission：").append(wifiPermission).toString();
		Logger.logDebug();

	}

	/**
	 * The location flag is "0" when the context is null, when the package lookup fails, or when
	 * the manifest requests neither fine nor coarse location. Otherwise it is "3" if the geo-area
	 * flag is set, else "2". For example, a manifest with ACCESS_COARSE_LOCATION and the geo-area
	 * flag off gives "2".
	 */
	private static String getLocationPermission(Context context) {
		if (context == null) {
			return "0";
		}

		String result = "0";
		PackageManager pkgMgr = context.getPackageManager();
		try {
			PackageInfo packageInfo = pkgMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] requestedPermissions = packageInfo.requestedPermissions;
			for (String permission : requestedPermissions) {
				if ((android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
						|| (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))) {
					result = "2";
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Any non-"0" result is decided again here, so the "2" set in the loop only marks that a
		// location permission was requested.
		if (!"0".equals(result)) {
			if (PermissionFlags.isGeoareaStarted(context)) {
				result = "3";
			} else {
				result = "2";
			}
		}

		return result;
	}
}
