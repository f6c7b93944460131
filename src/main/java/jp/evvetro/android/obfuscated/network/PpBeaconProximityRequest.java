/*
 * Wraps one proximity reading for a beacon that also reports its battery level, and sends it under
 * the ppbeacon_proximity type. The constructor stores the fields as given, and buildParams appends
 * them in a fixed order.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

public final class PpBeaconProximityRequest extends BaseEvent {
	private final String id;
	private final String sessionId;
	private final String rssi;
	private final String start;
	private final String update;
	private final String dwell;
	private final String proximity;
	private final String batteryLevel;

	public PpBeaconProximityRequest(Context context, String id, String sessionId, String rssi,
                                    String start, String update, String dwell, String proximity, String batteryLevel) {
		super(context);
		this.id = id;
		this.sessionId = sessionId;
		this.rssi = rssi;
		this.start = start;
		this.update = update;
		this.dwell = dwell;
		this.proximity = proximity;
		this.batteryLevel = batteryLevel;
	}

	@Override
	protected final String getType() {
		return "ppbeacon_proximity";
	}

	@Override
	protected final void buildParams() {

		uriBuilder.appendQueryParameter("cp_proximity", proximity);

		uriBuilder.appendQueryParameter("cp_id", id);

		uriBuilder.appendQueryParameter("cp_sessionid", sessionId);

		// Unlike the iBeacon variant, rssi is appended even when it is empty.
		uriBuilder.appendQueryParameter("cp_rssi", rssi);

		uriBuilder.appendQueryParameter("cp_start", start);

		uriBuilder.appendQueryParameter("cp_update", update);

		// Dwell is left out only when it is exactly "0".
		if (!"0".equals(dwell)) {
			uriBuilder.appendQueryParameter("cp_dwell", dwell);
		}

		// Battery level is always appended, after dwell.
		uriBuilder.appendQueryParameter("cp_batterylevel", batteryLevel);

	}
}
