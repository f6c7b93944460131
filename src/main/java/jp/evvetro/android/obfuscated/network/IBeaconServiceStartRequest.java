/*
 * Builds the event that marks the start of the beacon service. It reuses the ibeacon_proximity
 * type but sends the fixed proximity value servicestart, along with the OS version and device
 * model, instead of a beacon reading.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import jp.evvetro.android.obfuscated.util.DeviceInfo;

public final class IBeaconServiceStartRequest extends BaseEvent {
	public IBeaconServiceStartRequest(Context context) {
		super(context);
	}

	@Override
	protected final String getType() {
		return "ibeacon_proximity";
	}

	@Override
	protected final void buildParams() {
		uriBuilder.appendQueryParameter("cp_proximity", "servicestart");
		uriBuilder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());
		uriBuilder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());
	}
}
