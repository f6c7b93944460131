/*
 * Declares how stored GeoAreaLocation regions are read by id, all at once, or near a latitude and
 * longitude, and how they are saved and cleared.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaLocation;

public interface RegionProvider {
	List<GeoAreaLocation> getRegions(Context context, int id);
	List<GeoAreaLocation> getAllRegions(Context context);
	List<GeoAreaLocation> getRegionsNear(Context context, double latitude, double longitude);
	boolean saveRegions(Context context, List<List<String>> data);
	boolean clearRegions(Context context);
}
