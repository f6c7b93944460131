/*
 * Carries one beacon proximity observation. When the base event builds its request, buildParams
 * turns that observation into query parameters on the inherited uriBuilder. The constructor only
 * stores values; buildParams appends them in a fixed order and leaves out two of them by rule.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.text.TextUtils;

public final class IBeaconProximityRequest extends BaseEvent {
	private final String id;
	private final String sessionId;
	private final String rssi;
	private final String start;
	private final String update;
	private final String dwell;
	private final String proximity;

	public IBeaconProximityRequest(Context context, String id, String sessionId, String rssi, String start,
                                   String update, String dwell, String proximity) {
		super(context);
		this.id = id;
		this.sessionId = sessionId;
		this.rssi = rssi;
		this.start = start;
		this.update = update;
		this.dwell = dwell;
		this.proximity = proximity;
	}

	@Override
	protected final String getType() {
		return "ibeacon_proximity";
	}

	@Override
	protected final void buildParams() {

		uriBuilder.appendQueryParameter("cp_proximity", proximity);

		uriBuilder.appendQueryParameter("cp_id", id);

		uriBuilder.appendQueryParameter("cp_sessionid", sessionId);

		// An rssi that is null or empty is left out of the query rather than sent blank.
		if (!TextUtils.isEmpty(rssi)) {
			uriBuilder.appendQueryParameter("cp_rssi", rssi);
		}

		uriBuilder.appendQueryParameter("cp_start", start);

		uriBuilder.appendQueryParameter("cp_update", update);

		// Only a dwell of exactly "0" is omitted; a null dwell is not equal to "0", so it still
		// reaches the append call.
		if (!"0".equals(dwell)) {
			uriBuilder.appendQueryParameter("cp_dwell", dwell);
		}
	}
}
