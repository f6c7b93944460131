package jp.evvetro.android.obfuscated.geo;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaLocation;

/**
 * Point-in-polygon test for the polygon geo areas.
 */
public final class PolygonUtil {

    private PolygonUtil() {
    }

    /**
     * Even-odd ray casting over the vertices' latitude and longitude in list order. A ring that is
     * already closed (last point equal to the first) gives the same result, since its closing edge
     * has no length. Null, fewer than 3 points or a null location give false.
     */
    public static boolean isInsidePolygon(List<GeoAreaLocation> polygon, Location location) {
        if (null == polygon || 3 > polygon.size() || null == location) {
            return false;
        }
        // Latitude and longitude are treated as flat y and x, with no wrap at ±180° longitude.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        boolean isInside = false;
        // j trails i, so the first pass uses the edge from the last vertex back to the first.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            final GeoAreaLocation a = polygon.get(i);
            final GeoAreaLocation b = polygon.get(j);
            // The edge a-b counts when it straddles the location's latitude and crosses it east of
            // the location.
            if ((a.latitude > latitude) != (b.latitude > latitude)
                    && longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                isInside = !isInside;
            }
        }
        return isInside;
    }
}
