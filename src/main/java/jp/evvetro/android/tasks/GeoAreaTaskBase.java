/*
 * Shared helpers for the geo-area tasks. They convert database tag and location models into the
 * public PPGeoAreaTag and Location types. They also send enter and exit reports through
 * ErrorReporter, with tag IDs joined by "|". A report is sent only when the joined tag IDs, the
 * area name and the session ID are all non-null.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.network.ErrorReporter;

public class GeoAreaTaskBase {

    /**
     * Returns null for a null or empty list; tags with empty IDs are skipped. Example: IDs "3",
     * "", "7" give "3|7". If every ID is empty the result is "" rather than null, so a report can
     * still go out.
     */
    private static String joinTagIds(List<PPGeoAreaTag> tagList) {
        final StringBuilder result = new StringBuilder("");

        if (null == tagList || 0 == tagList.size()) {
            return null;
        }

        for (PPGeoAreaTag tag : tagList) {
            if (!TextUtils.isEmpty(tag.getGeoAreaTagID())) {
                // The separator is added only once something has been written, so the first kept
                // ID has no leading "|".
                if (TextUtils.isEmpty(result.toString())) {
                    result.append(tag.getGeoAreaTagID());
                } else {
                    result.append("|").append(tag.getGeoAreaTagID());
                }
            }
        }

        return result.toString();
    }

    /**
     * An area with no tags gives null tag IDs and is therefore never reported, and a null area
     * returns at once.
     */
    protected static void reportGeoAreaEnter(Context context, String areaId, PPGeoAreaResult geoAreaResult) {
        final PPGeoArea geoArea = geoAreaResult.getPpGeoArea();
        if (null == geoArea) {
            return;
        }
        final String tagIds = joinTagIds(geoArea.getTags());
        final String dwellTime = String.valueOf(geoAreaResult.getDwellTime());
        if (null != tagIds && null != geoArea.getGeoAreaName() && null != geoAreaResult.getGeoAreaSessionID()) {
            ErrorReporter.reportGeoAreaEnter(context,
                    areaId, geoArea.getGeoAreaName(), tagIds, dwellTime, geoAreaResult.getGeoAreaSessionID());
        }
    }

    /**
     * A null area falls back to no tags and an empty name, but an empty tag list still makes
     * joinTagIds return null, so no report is sent in that case either.
     */
    protected static void reportGeoAreaExit(Context context, String areaId, PPGeoAreaResult geoAreaResult) {
        List<PPGeoAreaTag> tags = new ArrayList<>();
        String areaName = "";

        final PPGeoArea geoArea = geoAreaResult.getPpGeoArea();
        if (null != geoArea) {
            tags = geoArea.getTags();
            areaName = geoArea.getGeoAreaName();
        }
        final String tagIds = joinTagIds(tags);
        final String dwellTime = String.valueOf(geoAreaResult.getDwellTime());
        if (null != tagIds && null != areaName && null != geoAreaResult.getGeoAreaSessionID()) {
            ErrorReporter.reportGeoAreaExit(context,
                    areaId, areaName, tagIds, dwellTime, geoAreaResult.getGeoAreaSessionID());
        }
    }

    /**
     * Always returns a new, non-null list; numeric tag IDs become strings, e.g. 12 becomes "12".
     */
    protected static List<PPGeoAreaTag> toGeoAreaTags(List<GeoAreaTag> tags) {
        final List<PPGeoAreaTag> tagList = new ArrayList<>();
        if (null != tags && 0 < tags.size()) {
            for (GeoAreaTag tag : tags) {
                final PPGeoAreaTag ppGeoAreaTag = new PPGeoAreaTag(String.valueOf(tag.tagId), tag.tagName);
                tagList.add(ppGeoAreaTag);
            }
        }
        return tagList;
    }

    /**
     * Each Location takes the area ID as its provider name and copies only latitude and longitude,
     * in input order; a null or empty input gives an empty list.
     */
    protected static List<Location> toLocations(String areaId, List<GeoAreaLocation> geoAreaLocations) {
        final List<Location> locations = new ArrayList<>();
        if (null != geoAreaLocations && 0 < geoAreaLocations.size()) {
            for (GeoAreaLocation geoAreaLocation : geoAreaLocations) {
                final Location location = new Location(areaId);
                location.setLatitude(geoAreaLocation.latitude);
                location.setLongitude(geoAreaLocation.longitude);
                locations.add(location);
            }
        }
        return locations;
    }
}
