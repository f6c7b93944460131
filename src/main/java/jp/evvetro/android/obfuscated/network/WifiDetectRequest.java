/*
 * Reports a detected Wi-Fi network as a wifi_detect event. It sends the network's info map as one
 * JSON query value, plus an optional detection time and location. Each of these three parts is
 * left out when it is null.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public final class WifiDetectRequest extends BaseEvent {
	private HashMap<String, String> wifiInfo;
	private String detectTime;
	private String detectLocation;

	public WifiDetectRequest(Context context, HashMap<String, String> wifiInfo, String detectTime, String detectLocation) {
		super(context);
		if (wifiInfo != null) {
			// The map is copied, so later changes to the caller's map don't reach this request.
			this.wifiInfo = new HashMap<String, String>(wifiInfo);
		}
		this.detectTime = detectTime;
		this.detectLocation = detectLocation;
	}

	@Override
	protected final String getType() {
		return "wifi_detect";
	}

	@Override
	protected final void buildParams() {
		uriBuilder.appendQueryParameter("cp_act", "wifi_detect");
		if (wifiInfo != null) {
			// JSONObject turns the map's keys and values into a single JSON object string.
			JSONObject json = new JSONObject(wifiInfo);
			uriBuilder.appendQueryParameter("cp_wifi_info_json", json.toString());
		}
		if (detectTime != null) {
			uriBuilder.appendQueryParameter("cp_detect_time", detectTime);
		}
		if (detectLocation != null) {
			uriBuilder.appendQueryParameter("cp_detect_location", detectLocation);
		}
	}
}
