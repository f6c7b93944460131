/*
 * Holds one Wi-Fi proximity observation, keyed by BSSID, and writes it under the wifi_proximity
 * type when buildParams runs. The constructor only stores the values, and buildParams appends them
 * in a fixed order.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

public final class WifiProximityRequest extends BaseEvent {
	private final String bssid;
	private final String rssi;
	private final String sessionId;
	private final String start;
	private final String update;
	private final String dwell;
	private final String proximity;

	public WifiProximityRequest(Context context, String bssid, String rssi, String sessionId, String start,
                                String update, String dwell, String proximity) {
		super(context);
		this.bssid = bssid;
		this.rssi = rssi;
		this.sessionId = sessionId;
		this.start = start;
		this.update = update;
		this.dwell = dwell;
		this.proximity = proximity;
	}

	@Override
	protected final String getType() {
		return "wifi_proximity";
	}

	@Override
	protected final void buildParams() {

		uriBuilder.appendQueryParameter("cp_proximity", proximity);

		uriBuilder.appendQueryParameter("cp_bssid", bssid);

		// Unlike the iBeacon variant, rssi is appended even when it is empty.
		uriBuilder.appendQueryParameter("cp_rssi", rssi);

		uriBuilder.appendQueryParameter("cp_sessionid", sessionId);

		uriBuilder.appendQueryParameter("cp_start", start);

		uriBuilder.appendQueryParameter("cp_update", update);

		// Dwell is dropped only when it equals "0"; any other value, null included, is appended.
		if (!"0".equals(dwell)) {
			uriBuilder.appendQueryParameter("cp_dwell", dwell);
		}
	}
}
