/*
 * Declares the storage operations for geo areas: lookup by id, saving and clearing a list, the
 * areas at a location, whether the backing table exists, and a count.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

public interface GeoAreaProvider {
    GeoArea getGeoArea(Context context, int id);
    boolean saveGeoAreas(Context context, List<GeoArea> areas);
    boolean clearGeoAreas(Context context);
    List<GeoArea> getGeoAreasAt(Context context, Location location);
    boolean tableExists(Context context);
    int getGeoAreaCount(Context context);
}
