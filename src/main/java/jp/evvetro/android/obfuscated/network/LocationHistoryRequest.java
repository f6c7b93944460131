/*
 * Sends a location history entry as a to_be_location event, adding the location, a point value and
 * the device's current UTC offset to the inherited query.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocationHistoryRequest extends BaseEvent {
	private String location;
	private String point;

	public LocationHistoryRequest(Context context, String location, String point) {
		super(context);
		this.location = location;
		this.point = point;
	}

	@Override
	protected final void buildParams() {
		uriBuilder.appendQueryParameter("cp_act", "history");
		uriBuilder.appendQueryParameter("loc", location);
		// Pattern "Z" formats the default zone's offset at this instant as a sign plus four
		// digits, e.g. +0900 for UTC+9, so daylight saving shifts are reflected.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
		String timeZone = simpleDateFormat.format(new Date());
		uriBuilder.appendQueryParameter("tz", timeZone);
		uriBuilder.appendQueryParameter("point", point);
	}

	@Override
	protected final String getType() {
		return "to_be_location";
	}
}
