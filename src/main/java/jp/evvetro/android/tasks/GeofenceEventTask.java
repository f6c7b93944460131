/*
 * Handles a geofencing event for polygon areas, and does nothing unless polygon areas are enabled
 * in the app config. First, each stored polygon session's area is tested against the triggering
 * location: areas the point has left are exited, and the others are refreshed. Then the areas the
 * database finds at that location are loaded with their tags and vertices and each polygon is
 * closed. Areas that have a session but no longer contain the point are exited, and the first area
 * that contains the point but has no session is entered, which ends the scan. Entry is limited by
 * the shared detection count, as in GeoAreaSessionTask.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.dispatch.GeoAreaBroadcaster;
import jp.evvetro.android.obfuscated.dao.DatabaseFactory;
import jp.evvetro.android.obfuscated.geo.GeoPolygonSession;
import jp.evvetro.android.obfuscated.geo.GeoSession;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.geo.PolygonUtil;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.prefs.AppConfigStore;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.provider.TagProvider;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.DateUtils;

public final class GeofenceEventTask extends GeoAreaTaskBase {

    /**
     * Returns false when polygon areas are disabled. Returns true when the scan reached a
     * contained area with no session, even if the detection limit then blocked the entry.
     */
    public static boolean handleGeofenceEvent(Context context, GeofencingEvent event) {
        boolean isEntered = false;

        final boolean isPolygonEnabled = AppConfigStore.isGeoareaPolygonEnabled(context);
        if (!isPolygonEnabled) {
            return isEntered;
        }

        // Exitの確認
        final Location location = event.getTriggeringLocation();

        List<GeoPolygonSession> storedPolySessions = GeoSessionStore.loadPolygonSessions(context);
        // With a null context or no stored sessions the exit pass is skipped, but the database
        // pass below still runs.
        if (null != storedPolySessions && null != context) {

            for (GeoPolygonSession polySession : storedPolySessions) {
                final GeoArea geoArea = polySession.getArea();
                if (null == geoArea) {
                    continue;
                }
                final GeoPolygonSession storedSession = GeoSessionStore.loadPolygonSession(context, String.valueOf(geoArea.areaId));

                // The area stored with a session at entry already had its closing point appended,
                // so it is tested as a closed polygon.
                if (!PolygonUtil.isInsidePolygon(geoArea.locations, location)) {
                    exitArea(context, geoArea, storedSession);
                } else {
                    GeoSessionStore.updatePolygonSession(context, storedSession);
                }
            }
        }

        List<GeoArea> geoAreaList = null;

        GeoAreaProvider geoAreaDao = DatabaseFactory.getReadableGeoAreaDao(context);
        if (null != geoAreaDao) {
            geoAreaList = geoAreaDao.getGeoAreasAt(context, location);
            if (null != geoAreaList && 0 != geoAreaList.size()) {
                TagProvider tagDao = DatabaseFactory.getReadableGeoAreaTagDao(context);
                RegionProvider locationDao = DatabaseFactory.getReadableGeoAreaLocationDao(context);
                // Both DAOs are required; if either is missing the whole list is dropped, so this
                // call makes no entries and no database-driven exits.
                if (null != tagDao && locationDao != null) {
                    for (GeoArea geoArea : geoAreaList) {
                        geoArea.tags = tagDao.getTags(context, geoArea.areaId);
                        geoArea.locations = locationDao.getRegions(context, geoArea.areaId);
                    }
                } else {
                    geoAreaList = null;
                }
            }
        }

        if (null != geoAreaList && 0 < geoAreaList.size()) {
            /*
             * 位置情報入力された
             */
            for (GeoArea geoArea : geoAreaList) {
                /*
                 * Polygonチェック
                 */
                if (null == geoArea.locations || 0 == geoArea.locations.size()) {
                    // Areas without vertices cannot form a polygon and are skipped.
                    continue;
                } else {
                    final GeoPolygonSession storedSession = GeoSessionStore.loadPolygonSession(context, String.valueOf(geoArea.areaId));

                    // 始点を末尾に加えてポリゴンを閉じる
                    geoArea.locations.add(geoArea.locations.get(0));

                    // Being outside with no session needs no action.
                    if (!PolygonUtil.isInsidePolygon(geoArea.locations, location)) {

                    	if (null != storedSession) {
                            exitArea(context, geoArea, storedSession);
                        }

                    } else {
                        /*
                         * 入力判定
                         */
                        if (null == storedSession) {
                            // Set before the limit check, so the return value reports a new area
                            // even when no entry is recorded.
                            isEntered = true;

                            // When the limit is reached no session is saved, so the same area
                            // counts as new again on the next event.
                            if (!AppConfigScheduler.getInstance(context).isGeoAreaDetectLimitReached()) {
                                final PPGeoAreaResult geoAreaAtResult = buildPolygonAtResult(context, String.valueOf(geoArea.areaId), geoArea);

                                if (null != geoAreaAtResult && null != geoAreaAtResult.getPpGeoArea()) {
                                    GeoAreaBroadcaster.notifyGeoAreaAt(context, geoAreaAtResult);

                                    reportGeoAreaEnter(context, String.valueOf(geoArea.areaId), geoAreaAtResult);
                                    GeoSessionStore.savePolygonSession(context,
                                            String.valueOf(geoArea.areaId),
                                            geoAreaAtResult.getGeoAreaSessionID(),
                                            geoAreaAtResult.getStartTime(),
                                            geoArea);
                                    // Counted only after the result was built and broadcast.
                                    AppConfigScheduler.getInstance(context).incrementGeoAreaDetectCount();

                                }
                            }
                            // 新規に入ったエリアで判定を終える
                            break;
                        } else {
                            // An area already entered is refreshed, and the scan goes on to later
                            // areas.
                            GeoSessionStore.updatePolygonSession(context, storedSession);
                        }
                    }
                }
            }
        }


        return isEntered;
    }

    /**
     * The left result is broadcast and reported only if its polygon can be built, but the stored
     * session is deleted in every case.
     */
    private static void exitArea(Context context, GeoArea geoArea, GeoSession storedSession) {
        final PPGeoAreaResult geoAreaLeftResult = buildLeftResult(context, storedSession.getAreaId(), geoArea, storedSession);

        if (null != geoAreaLeftResult.getPpGeoArea()) {
            GeoAreaBroadcaster.notifyGeoAreaLeft(context, geoAreaLeftResult);
            reportGeoAreaExit(context, storedSession.getAreaId(), geoAreaLeftResult);
        }

        GeoSessionStore.deletePolygonSession(context, storedSession.getSessionId());
    }

    /**
     * Same timing and session logic as GeoAreaSessionTask's left result, but the polygon comes
     * from the given area instead of a database lookup.
     */
    private static PPGeoAreaResult buildLeftResult(Context context, String areaId, GeoArea geoArea, GeoSession geoSession) {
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
                buildPolygon(context, areaId, geoArea));
    }

    /**
     * Always opens a new session: start and event time are the same instant, the dwell is 0, and
     * the session ID is a random UUID.
     */
    private static PPGeoAreaResult buildPolygonAtResult(Context context, String areaId, GeoArea geoArea) {
        final Date at = new Date();
        final Date startTime;
        final long dwellTime;
        String sessionID;

        startTime = at;
        dwellTime = 0;
        sessionID = UUID.randomUUID().toString();

        return new PPGeoAreaResult(sessionID, startTime, at, dwellTime,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                buildPolygon(context, areaId, geoArea));
    }

    /**
     * Returns null for an empty area ID, a null context or a null area; otherwise every vertex is
     * converted, including any closing point already appended.
     */
    private static PPGeoAreaPolygon buildPolygon(Context context, String areaId, GeoArea geoArea) {
        if (!TextUtils.isEmpty(areaId) && null != context) {
            if (null != geoArea) {
                return new PPGeoAreaPolygon(areaId, geoArea.name, toGeoAreaTags(geoArea.tags), toLocations(areaId, geoArea.locations));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
