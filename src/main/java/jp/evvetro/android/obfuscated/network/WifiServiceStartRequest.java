/*
 * Builds the event that marks the start of the Wi-Fi service. It reuses the wifi_proximity type
 * but sends the fixed proximity value servicestart_wifi, with the OS version and device model,
 * instead of a reading.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import jp.evvetro.android.obfuscated.util.DeviceInfo;

public final class WifiServiceStartRequest extends BaseEvent {

	public WifiServiceStartRequest(Context context) {
		super(context);
	}

	@Override
	protected final String getType() {
		return "wifi_proximity";
	}

	@Override
	protected final void buildParams() {
		uriBuilder.appendQueryParameter("cp_proximity", "servicestart_wifi");
		uriBuilder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());
		uriBuilder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());
	}
}
