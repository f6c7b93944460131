/*
 * Turns a string map from a service response into typed settings that are read back through
 * getters.
 */
package jp.evvetro.android.obfuscated.common;

import java.util.HashMap;

public final class ServiceConfig {

	private int mStatusCode;
	private String mCreated;
	private int mGeoareaDetectLimit;
	private boolean mPolygonEnable;

	public ServiceConfig(HashMap<String, String> data) {
		try {
			// A missing or non-numeric status_code throws here, so every later field keeps its
			// Java default and the polygon flag ends up false, not the true used when only its own
			// key is absent.
			this.mStatusCode = Integer.parseInt(data.get("status_code"));
			this.mCreated = data.get("created");
			mGeoareaDetectLimit = data.containsKey("geoarea_detect_limit") ? Integer.parseInt(data.get("geoarea_detect_limit")) : 0;
			this.mPolygonEnable = data.containsKey("polygon_enable") ? Boolean.parseBoolean(data.get("polygon_enable")) : true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getStatusCode() {
		return mStatusCode;
	}

	public final String getCreated() {
		return mCreated;
	}

	public final int getGeoareaDetectLimit() {
		return mGeoareaDetectLimit;
	}

	public final boolean isPolygonEnabled() {
		return mPolygonEnable;
	}
}
