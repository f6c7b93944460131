/*
 * Computes the point reached by travelling a distance in metres along a compass bearing from a
 * start location on a sphere. The result is rounded to six decimal places and returned as a new
 * Location carrying the given provider name.
 */
package jp.evvetro.android.obfuscated.geo;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

public final class GeoDestination
{
	public static Location destinationOf(Location currentLocation, 
								  int bearing, 
								  double distance, 
								  String locationName)
	{
		// the angular distance: metres over the earth radius, about 1.57e-05 for 100 m
		double delta = distance / 6371137d;
		double lat = Math.toRadians(currentLocation.getLatitude());
		double lon = Math.toRadians(currentLocation.getLongitude());
		double brg = Math.toRadians(bearing);
		
		double endLat = Math.asin(Math.sin(lat) * Math.cos(delta) 
						 + Math.cos(lat) * Math.sin(delta) * Math.cos(brg));
		
		double endLon = 0d;
		// If the cosine of the end latitude is exactly zero, the division below is skipped and the
		// start longitude is kept.
		if (0d == Math.cos(endLat)) {
			endLon = lon;
		} else {
			// Adding PI before the modulo and subtracting it after brings a sum above PI back by a
			// full turn. For example, 3.5 gives 3.5+PI≈6.64, which % 2PI is ≈0.36, and minus PI
			// gives ≈-2.78.
			endLon = ((lon + Math.asin(Math.sin(brg) * Math.sin(delta) / Math.cos(endLat)) + Math.PI) 
				% (2d * Math.PI)) - Math.PI;
		}
		
		// 位置情報オブジェクトを作成
		// 値の調整
		// 小数点以下6桁まで..
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false); // no comma
		nf.setMaximumFractionDigits(6);
		
		double latitude = 0;
		double longitude = 0;
		try {
			// Format-then-parse rounds to six decimals, so 35.1234567 becomes 35.123457. Locale.US
			// with no grouping yields text that Double.valueOf accepts.
			latitude = Double.valueOf(nf.format(Math.toDegrees(endLat)));
			longitude = Double.valueOf(nf.format(Math.toDegrees(endLon)));
		} catch (NumberFormatException ex) {
			// nop
		}
		
		Location destinationLocation = new Location(locationName);
		destinationLocation.setLongitude(longitude);
		destinationLocation.setLatitude(latitude);
		
		return destinationLocation;
	}
}
