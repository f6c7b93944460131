/*
 * Turns enter and exit events for a circular geo area, given by its ID, into results that are
 * broadcast and reported, using a stored session per area to carry the session ID and start time
 * between calls. enter does nothing once the detection limit is reached. On first entry it creates
 * a session, broadcasts, reports, saves the session and counts the detection; on later entries it
 * only refreshes the stored session. exit reports the dwell time from the stored start and then
 * deletes the session. Both build their area via buildCircle, which reads the area, its tags and
 * its regions from the database.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.dispatch.GeoAreaBroadcaster;
import jp.evvetro.android.obfuscated.dao.DatabaseFactory;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeoSession;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.provider.TagProvider;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaSessionTask extends GeoAreaTaskBase {

    /**
     * Returns true only on the entry that creates a new session; repeated calls for an area
     * already entered return false.
     */
    public static boolean enter(Context context, String areaId) {
        // Checked before any session lookup, so once the limit is hit even an existing session is
        // not refreshed.
        final boolean isLimitReached = AppConfigScheduler.getInstance(context).isGeoAreaDetectLimitReached();
        if (isLimitReached) {
            return false;
        }

        final boolean isEnteredNew;
        final GeoSession storedSession = GeoSessionStore.loadSession(context, areaId);
        final PPGeoAreaResult geoAreaAtResult = buildAtResult(context, areaId, storedSession);

        // An area that cannot be resolved (non-numeric ID, missing rows or DAOs) returns false and
        // stores nothing.
        if (null != geoAreaAtResult && null != geoAreaAtResult.getPpGeoArea()) {
            if (null == storedSession) {
                isEnteredNew = true;
                GeoAreaBroadcaster.notifyGeoAreaAt(context, geoAreaAtResult);

                reportGeoAreaEnter(context, areaId, geoAreaAtResult);
                // The session is saved with the same ID and start time that were just broadcast
                // and reported, so a later exit reuses them and can compute the dwell time.
                GeoSessionStore.saveSession(context, areaId, geoAreaAtResult.getGeoAreaSessionID(), geoAreaAtResult.getStartTime());
                // Only new entries are counted toward the detection limit.
                AppConfigScheduler.getInstance(context).incrementGeoAreaDetectCount();
            } else {
                isEnteredNew = false;
                // Re-entry into a known area is not broadcast or reported again.
                GeoSessionStore.updateSession(context, storedSession);
            }

        } else {
            isEnteredNew = false;
        }

        return isEnteredNew;
    }

    /**
     * The stored session is deleted even when the area no longer resolves, so state for a deleted
     * area is still cleared.
     */
    public static void exit(Context context, String areaId) {
        final GeoSession storedSession = GeoSessionStore.loadSession(context, areaId);
        final PPGeoAreaResult geoAreaLeftResult = buildLeftResult(context, areaId, storedSession);

        // buildLeftResult never returns null, but its area is null when the area ID is not
        // numeric or the area is gone from the database.
        if (null != geoAreaLeftResult.getPpGeoArea()) {
            GeoAreaBroadcaster.notifyGeoAreaLeft(context, geoAreaLeftResult);
            reportGeoAreaExit(context, areaId, geoAreaLeftResult);
        }

        if (null != storedSession) {
            // Deleted by its session ID, not by the area ID.
            GeoSessionStore.deleteSession(context, storedSession.getSessionId());
        }
    }

    /**
     * Without a stored session the result starts now with dwell 0 and a fresh random UUID as
     * session ID. Otherwise the stored start text is parsed with the yyyy/MM/dd HH:mm:ss.SSS
     * pattern, the dwell comes from DateUtils.diffMillis(now, start), and the stored ID is reused.
     * A parse failure is passed to ErrorReporter and the start time stays null.
     */
    private static PPGeoAreaResult buildAtResult(Context context, String areaId, GeoSession geoSession) {
        final Date at = new Date();
        final Date startTime;
        final long dwellTime;
        String sessionID;
        if (null == geoSession) {
            startTime = new Date();
            dwellTime = 0;
            sessionID = UUID.randomUUID().toString();
        } else {
            Date tmpStartTime = null;
            try {
                tmpStartTime = DateUtils.parseDate(geoSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                ErrorReporter.reportError(context, ExceptionConverter.wrap(e));
            }
            startTime = tmpStartTime;
            dwellTime = DateUtils.diffMillis(at, tmpStartTime);
            sessionID = geoSession.getSessionId();
        }

        return new PPGeoAreaResult(sessionID, startTime, at, dwellTime,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                buildCircle(context, areaId));
    }

    /**
     * Same steps as buildAtResult but with LEFT status, and a parse failure is only logged.
     */
    private static PPGeoAreaResult buildLeftResult(Context context, String areaId, GeoSession geoSession) {
        final Date at = new Date();
        final Date startTime;
        final long dwellTime;
        String sessionID;
        if (null == geoSession) {
            startTime = new Date();
            dwellTime = 0;
            sessionID = UUID.randomUUID().toString();
        } else {
            Date tmpStartTime = null;
            try {
                tmpStartTime = DateUtils.parseDate(geoSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logError();
            }
            startTime = tmpStartTime;
            dwellTime = DateUtils.diffMillis(at, tmpStartTime);
            sessionID = geoSession.getSessionId();
        }

        return new PPGeoAreaResult(sessionID, startTime, at, dwellTime,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT,
                buildCircle(context, areaId));
    }

    /**
     * Returns null for an empty ID, a null context, a non-numeric ID, or an area whose geo-area, tag
     * or location data cannot be read. A missing tag or location DAO discards the whole area
     * instead of returning it partly filled.
     */
    private static PPGeoAreaCircle buildCircle(Context context, String areaId) {
        if (!TextUtils.isEmpty(areaId) && null != context) {
            GeoArea geoArea = null;
            final int numericAreaId;
            try {
                // Non-numeric IDs and values outside the int range, such as "99999999999", throw
                // NumberFormatException and give null.
                numericAreaId = Integer.valueOf(areaId);
            } catch (NumberFormatException e) {
                return null;
            }
            GeoAreaProvider geoAreaDao = DatabaseFactory.getReadableGeoAreaDao(context);
            if (null != geoAreaDao) {
                geoArea = geoAreaDao.getGeoArea(context, numericAreaId);
                if (null != geoArea) {
                    TagProvider tagDao = DatabaseFactory.getReadableGeoAreaTagDao(context);
                    if (null != tagDao) {
                        geoArea.tags = tagDao.getTags(context, numericAreaId);
                        RegionProvider locationDao = DatabaseFactory.getReadableGeoAreaLocationDao(context);
                        if (null != locationDao) {
                            geoArea.locations = locationDao.getRegions(context, numericAreaId);
                        } else {
                            geoArea = null;
                        }
                    } else {
                        geoArea = null;
                    }
                }
            }

            // Covers both a missing area row and an area discarded above for a missing tag or
            // region DAO.
            if (geoArea == null) {
                return null;
            }

            final String name = geoArea.name;
            final List<Location> locations = toLocations(areaId, geoArea.locations);
            Location areaLocation = null;
            int areaRadius = 0;
            // Only the first region is used: its point becomes the centre and its radius the
            // radius. An area with no regions yields a null centre and radius 0.
            if (null != locations && 0 < locations.size()) {
                areaLocation = locations.get(0);
                // Index 0 of geoArea.locations matches index 0 of the converted list, because
                // toLocations keeps order one to one.
                areaRadius = geoArea.locations.get(0).radius;
            }
            return new PPGeoAreaCircle(areaId, name, toGeoAreaTags(geoArea.tags), areaLocation, areaRadius);
        } else {
            return null;
        }
    }

}
