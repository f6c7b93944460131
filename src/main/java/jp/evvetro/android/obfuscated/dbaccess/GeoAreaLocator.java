/*
 * Finds geo areas near a device location and stores downloaded geo areas, working through three
 * DAOs for locations, areas and tags. findNearbyGeoAreas reads candidate locations, trims them to
 * at most 90, then builds one GeoArea per kept location with that location and its area's tags
 * attached. saveGeoAreas writes the areas first, then flattens every area's tags and locations
 * into rows of strings and saves each set through its DAO.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.dao.DatabaseFactory;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.provider.TagProvider;

public final class GeoAreaLocator {
    /**
     * Returns null rather than an empty list when context, a DAO or candidates are missing, but
     * the returned list can still be empty if no area id resolves to an area.
     */
    public static List<GeoArea> findNearbyGeoAreas(Context context, Location location) {
        List<GeoAreaLocation> regions;
        List<GeoAreaLocation> list;
        if (context == null) {
            return null;
        }
        RegionProvider regionDao = DatabaseFactory.getReadableGeoAreaLocationDao(context);
        if (regionDao == null) {
            return null;
        }
        if (location == null) {
            // Without a location every stored region is a candidate; with one, the DAO picks
            // candidates near the coordinates.
            regions = regionDao.getAllRegions(context);
        } else {
            regions = regionDao.getRegionsNear(context, location.getLatitude(), location.getLongitude());
        }
        if (0 == regions.size()) {
            return null;
        }
        // Ninety or fewer candidates are used as they are, in DAO order, with no distance filter.
        if (90 >= regions.size()) {
            list = regions;
        } else if (location == null || 0.0d == location.getLatitude() || 0.0d == location.getLongitude()) {
            // Get the first 90
            if (90 < regions.size()) {
                // More than 90 candidates and no usable position keep the first 90 in DAO order,
                // where a latitude or longitude of exactly 0.0 counts as no position; subList
                // gives a view of regions.
                list = regions.subList(0, 90);
            } else {
                list = regions;
            }
        } else {
            // Otherwise each candidate is ranked by its distance from the location to the edge of
            // its circle, and at most the 90 nearest within range are kept.
            list = new ArrayList<>(90);
            float[] results = new float[1];
            Map<GeoAreaLocation, Float> area_distances = new HashMap<>();
            for (GeoAreaLocation r : regions) {
                // Calculate distance from location.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), r.latitude, r.longitude, results);
                // Exclude locations outside 10km radius.
                float distance = results[0] - r.radius;
                // The distance is measured in metres to the circle's edge: a centre 10,400 m away
                // with a 500 m radius gives 9,900 and is kept, while 10,600 m with 500 gives
                // 10,100 and is dropped. Points inside a circle get negative values and sort
                // first.
                if (distance > 10000.0f) {
                    continue;
                }
                area_distances.put(r, distance);
            }
            // Sort by distance.
            List<Map.Entry<GeoAreaLocation, Float>> arr =
                    new ArrayList<>(area_distances.entrySet());    //将Map.Entry转化成list
            // Ascending order, so the nearest come first.
            Collections.sort(arr, new Comparator<Map.Entry<GeoAreaLocation, Float>>() {
                public int compare(Map.Entry<GeoAreaLocation, Float> obj1, Map.Entry<GeoAreaLocation, Float> obj2) {
                    return obj1.getValue().compareTo(obj2.getValue());    //按照升序排序
                }
            });
            for (Map.Entry<GeoAreaLocation, Float> sort_area : arr) {
                // Stops at 90 even when more remain in range; with fewer than 90 in range the list
                // is shorter.
                if (90 <= list.size()) {
                    break;
                }
                list.add(sort_area.getKey());
            }
        }

        // Empty here when every candidate lay beyond 10 km.
        if (list == null || 0 == list.size()) {
            return null;
        }

        GeoAreaProvider areaDao = DatabaseFactory.getReadableGeoAreaDao(context);
        TagProvider tagDao = DatabaseFactory.getReadableGeoAreaTagDao(context);
        if (areaDao == null || tagDao == null) {
            return null;
        }

        List<GeoArea> ppgas = new ArrayList<>();
        for (GeoAreaLocation r : list) {
            // Select area.
            GeoArea ppga = areaDao.getGeoArea(context, r.areaId);
            // Area ids whose area cannot be read are skipped rather than failing the call.
            if (ppga == null) {
                continue;
            }
            // Copy the location.
            ArrayList<GeoAreaLocation> area_locations = new ArrayList<>();
            // Each result carries only the one location that matched, so an area with several kept
            // locations appears once per location, and each copy is fetched anew.
            area_locations.add(r);
            ppga.locations = area_locations;
            // Select its tags.
            ppga.tags = tagDao.getTags(context, r.areaId);
            // Save the area.
            ppgas.add(ppga);
        }
        return ppgas;
    }

    /**
     * Returns true only when areas, tags and locations all report success; a null or empty list
     * returns false.
     */
    public static boolean saveGeoAreas(Context context, List<GeoArea> geoAreas) {
        if (context == null || geoAreas == null || 0 == geoAreas.size()) {
            return false;
        }

        GeoAreaProvider areaDao = DatabaseFactory.getWritableGeoAreaDao(context);
        if (areaDao == null) {
            return false;
        }
        // Areas are written before the tag and location DAOs are checked, so a false from a
        // missing DAO can come after the areas are already stored.
        boolean area_ret = areaDao.saveGeoAreas(context, geoAreas);

        TagProvider tagDao = DatabaseFactory.getWritableGeoAreaTagDao(context);
        RegionProvider locDao = DatabaseFactory.getWritableGeoAreaLocationDao(context);
        if (tagDao == null || locDao == null) {
            return false;
        }
        List<List<String>> area_tags = new ArrayList<>();
        List<List<String>> area_locations = new ArrayList<>();

        for (GeoArea ppga : geoAreas) {
            // Save tags
            for (GeoAreaTag t : ppga.tags) {
                // Tag row: area id, tag id, tag name and a fixed "1", in that order.
                List<String> d = new ArrayList<>();
                d.add(String.valueOf(t.areaId));
                d.add(String.valueOf(t.tagId));
                d.add(String.valueOf(t.tagName));
                d.add("1");
                area_tags.add(d);
            }
            //   Save locations
            for (GeoAreaLocation ppgal : ppga.locations) {
                // Location row: area id, location number, latitude, longitude, radius and a fixed
                // "1", all as text in that order.
                List<String> d = new ArrayList<>();
                d.add(String.valueOf(ppgal.areaId));
                d.add(String.valueOf(ppgal.locationNum));
                d.add(String.valueOf(ppgal.latitude));
                d.add(String.valueOf(ppgal.longitude));
                d.add(String.valueOf(ppgal.radius));

                d.add("1");
                area_locations.add(d);
            }
        }

        // Each batch is saved even if an earlier save failed, and the three results are checked
        // only at the end.
        boolean tags_ret = tagDao.saveTags(context, area_tags);
        area_tags.clear();

        boolean locations_ret = locDao.saveRegions(context, area_locations);
        area_locations.clear();
        if (!area_ret || !tags_ret || !locations_ret) {
            return false;
        }
        return true;
    }

}
