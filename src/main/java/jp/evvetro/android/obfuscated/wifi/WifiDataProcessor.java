/*
 * Turns each batch of Wi-Fi scan results into session events, then sends them out as broadcasts
 * and reports. The constructor rebuilds the entry map from the sessions already stored and ends
 * any session whose Wi-Fi has no cached location. Each process call first updates entries and
 * sessions for the Wi-Fis it sees, then ages out those it did not see. Events from both steps go
 * through one dispatcher, which builds visits from the entry map, so an entry must stay mapped
 * until its events are dispatched.
 */
package jp.evvetro.android.obfuscated.wifi;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPWifi;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.session.EventType;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.session.TagType;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.dbaccess.LocalCache;
import jp.evvetro.android.obfuscated.dispatch.WifiBroadcaster;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.model.StringRecord;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.ScanController;
import jp.evvetro.android.obfuscated.settings.SettingsSnapshot;

public final class WifiDataProcessor
{
    /**
     * Keyed by Wi-Fi id. The dispatch steps read location and RSSI only from here, so an event
     * whose id is missing from this map is dropped.
     */
    private final HashMap<String, WifiEntry> wifiEntries = new HashMap<>();

    public WifiDataProcessor(Context context)
    {
        SessionManager sessionMgr = SessionManager.getInstance();
        // With no stored sessions, the map stays empty and nothing is ended.
        HashMap<String, SessionManager.Session> localSessions = sessionMgr.getSessions(context, TagType.WIFI);
        if ((null == localSessions) || (localSessions.size() <= 0))
        {
            return;
        }
        
        ArrayList<String> keys = new ArrayList<>(localSessions.keySet());
        // Locations are looked up in one batch for all session ids. A null result counts as no
        // matches, which ends every session.
        HashMap<String, LocationEntry> locationMap = LocalCache.getLocationMap(context, keys);
        if (locationMap == null) {
            locationMap = new HashMap<>();
        }
        
        // Sessions whose Wi-Fi is no longer known locally are ended
        List<SessionManager.Session> sessionsToEnd = new ArrayList<>();
        for (String wifiId : keys) {
            if (locationMap.containsKey(wifiId)) {
                LocationEntry location = locationMap.get(wifiId);
                // Restored entries start with RSSI 0 and timestamp 0. If the first process call
                // does not see such a Wi-Fi, the elapsed time is the whole batch timestamp, so its
                // session ends at once.
                WifiEntry wifiEntry = new WifiEntry(wifiId, location, 0);
                wifiEntries.put(wifiId, wifiEntry);
            } else {
                sessionsToEnd.add(localSessions.get(wifiId));
            }
        }
        
        // The end events returned here are not dispatched, so no depart broadcast or report goes
        // out for these sessions.
        sessionMgr.endSessions(context, sessionsToEnd);
    }
    
    public final void process(Context context, HashMap<String, WifiEntry> newWifiMap, long timestamp)
    {
        String wifiList = newWifiMap != null ? TextUtils.join(",", newWifiMap.keySet()) : "null";
        StringBuilder logMsg = new StringBuilder().append("PPwifiDataProcessor#processWifis wifiIdList:").append(wifiList);
        Logger.log();
        
        // The caller's map is copied, and null becomes an empty map. A null batch therefore counts
        // every known Wi-Fi as missing.
        HashMap<String, WifiEntry> safeNewWifiMap;
        if (newWifiMap != null) {
            safeNewWifiMap = new HashMap<>(newWifiMap);
        } else {
            safeNewWifiMap = new HashMap<>();
        }
        
        // New Wi-Fis go first because they reset the timestamps and miss counts that the
        // missing-Wi-Fi step checks, and they add the entries the dispatcher needs.
        handleNewWifis(context, safeNewWifiMap, timestamp);
        handleMissingWifis(context, safeNewWifiMap, timestamp);
    }
    
    private void handleNewWifis(Context context, HashMap<String, WifiEntry> newWifiMap, long timestamp)
    {
        // One session is built for each Wi-Fi seen, with its location's tag values as linked keys.
        // The whole list goes to the session manager in one call, which returns the events to
        // dispatch.
        List<SessionManager.Session> activeSessions = new ArrayList<>();
        for (Map.Entry<String, WifiEntry> entry : newWifiMap.entrySet()) {
            String wifiId = entry.getKey();
            WifiEntry wifiEntry = entry.getValue();
            
            LocationEntry location = wifiEntry.location;
            List<String> tagKeys = new ArrayList<>();
            for (StringRecord tag : location.tags) {
                tagKeys.add(tag.value);
            }
            
            SessionManager.Session session = new SessionManager.Session(TagType.WIFI, wifiId, tagKeys);
            activeSessions.add(session);
            
            int rssi = wifiEntry.rssi;
            
            // An entry is created the first time a Wi-Fi is seen and updated after that. Each
            // sighting resets the miss count and records this batch's timestamp, location and
            // RSSI.
            WifiEntry existingWifiEntry = wifiEntries.get(wifiId);
            if (existingWifiEntry == null) {
                existingWifiEntry = new WifiEntry(wifiId);
                wifiEntries.put(wifiId, existingWifiEntry);
            }
            existingWifiEntry.timestamp = timestamp;
            existingWifiEntry.missCount = 0;
            existingWifiEntry.location = location;
            existingWifiEntry.rssi = rssi;
        }

        // Events are dispatched after the loop, once every Wi-Fi seen has an entry, so the visits
        // built for them can find their location.
        List<SessionManager.SessionEvent> events = SessionManager.getInstance().processSessions(context, activeSessions);
        dispatchEvents(context, events);
    }
    
    private void handleMissingWifis(Context context, HashMap<String, WifiEntry> activeWifiMap, long timestamp)
    {
        // Stored Wi-Fi sessions are walked here, not the entry map. Sessions without an entry are
        // skipped and never aged out by this step.
        HashMap<String, SessionManager.Session> localSessions = SessionManager.getInstance().getSessions(context, TagType.WIFI);
        
        List<SessionManager.Session> sessionsToEnd = new ArrayList<>();
        List<String> idsToRemove = new ArrayList<>();
        
        SettingsSnapshot snapshot = ScanController.getInstance().getSnapshot(context);
        
        for (Map.Entry<String, SessionManager.Session> entry : localSessions.entrySet()) {
            String wifiId = entry.getKey();
            SessionManager.Session session = entry.getValue();
            
            WifiEntry wifiEntry = wifiEntries.get(wifiId);
            if (wifiEntry == null) {
                continue;
            }
            
            boolean stillActive = activeWifiMap.containsKey(wifiId);
            if (stillActive) {
                continue;
            }
            
            // missCount only records how many calls in a row missed the Wi-Fi. The end decision
            // uses elapsed time alone.
            wifiEntry.missCount += 1;
            // Example: with a high scan interval of 60 and a Wi-Fi last seen at 1000000, a batch
            // at 1180000 gives 180000 >= 60*3*1000, so the session ends. A batch at 1179999 keeps
            // it.
            long elapsedSinceLastSeen = timestamp - wifiEntry.timestamp;
            // A Wi-Fi missing for three scan intervals ends its session
            boolean shouldEnd = elapsedSinceLastSeen >= snapshot.wifiHighScanInterval * 3L * 1000L;
            
            if (shouldEnd) {
                sessionsToEnd.add(session);
                idsToRemove.add(wifiId);
            }
        }
        
        // Entries are removed only after dispatch, because the dispatcher needs their location and
        // RSSI to build the depart visits.
        List<SessionManager.SessionEvent> events = SessionManager.getInstance().endSessions(context, sessionsToEnd);
        dispatchEvents(context, events);
        
        for (String wifiId : idsToRemove) {
            wifiEntries.remove(wifiId);
        }
    }
    
    private void dispatchEvents(Context context, List<SessionManager.SessionEvent> events)
    {
        if ((context == null) || (events == null)) {
            return;
        }
        
        SettingsSnapshot snapshot = ScanController.getInstance().getSnapshot(context);
        for (SessionManager.SessionEvent event : events) {
            if (event == null) {
                continue;
            }
            
            // Tagged sessions take the tag path, where the session key is a tag id. Other events
            // need an entry for their Wi-Fi id or are skipped.
            if (event.session.tagged) {
                dispatchTagEvent(context, snapshot, event);
                continue;
            }
            
            String wifiId = event.session.key;
            WifiEntry wifiEntry = wifiEntries.get(wifiId);
            if (wifiEntry == null) {
                continue;
            }
            
            LocationEntry location = wifiEntry.location;
            int rssi = wifiEntry.rssi;
            
            String bssid = location.bssid;
            List<PPWifiTag> tags = toTags(location.tags);
            
            // The Wi-Fi object, including its tag list, is rebuilt from the cached location on
            // every event.
            PPWifi ppWifi = new PPWifi(wifiId, location.wifiName, bssid, location.wifiUuid, tags);
            
            PPWifiVisit.PPWifiVisitStatus status = toStatus(event.type);
            
            // Times become strings via the date helper, and a missing arrival or last-seen time
            // becomes an empty string. The duration needs both times: getTime values of 1000 and
            // 61000 give "60000".
            String enterTimestamp = "";
            if (null != event.session.arrivedAt) {
                enterTimestamp = String.valueOf(DateUtils.toMillis(event.session.arrivedAt));
            }
            
            String exitTimestamp = "";
            if (null != event.session.lastSeenAt) {
                exitTimestamp = String.valueOf(DateUtils.toMillis(event.session.lastSeenAt));
            }
            
            String durationStr = "";
            Long durationMs = null;
            if ((null != event.session.arrivedAt) && (null != event.session.lastSeenAt)) {
                durationMs = event.session.lastSeenAt.getTime() - event.session.arrivedAt.getTime();
                durationStr = String.valueOf(durationMs);
            }
            
            String rssiStr = String.valueOf(rssi);
            
            PPWifiVisit ppWifiVisit = new PPWifiVisit(ppWifi, rssi, event.session.arrivedAt, event.session.lastSeenAt, durationMs, event.session.uuid, status);
            
            // Arrive and depart are always broadcast and reported. A sighting is always broadcast
            // but is reported only when the no-visit-log flag is off.
            switch (event.type)
            {
                case ARRIVE:
                    StringBuilder arriveMsg = new StringBuilder()
                            .append("PPwifiDataProcessor#processWifiEvent arrive onWifiArriveCallback noCreateVistiFlag:")
                            .append(snapshot.wifiNoCreateVisitLog);
                    Logger.log();
                    
                    WifiBroadcaster.notifyWifiArrive(context, ppWifiVisit);
                    ErrorReporter.reportWifiArrive(context, location.bssid, rssiStr, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                    break;
                    
                case SIGHT:
                    StringBuilder sightMsg = new StringBuilder()
                            .append("PPwifiDataProcessor#processWifiEvent SIGHT onWifiSightingCallback noCreateVistiFlag:")
                            .append(snapshot.wifiNoCreateVisitLog);
                    Logger.log();
                    
                    WifiBroadcaster.notifyWifiVisit(context, ppWifiVisit);
                    if (snapshot.wifiNoCreateVisitLog != true) {
                        ErrorReporter.reportWifiSight(context, location.bssid, rssiStr, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                    }
                    break;
                    
                case DEPART:
                    StringBuilder departMsg = new StringBuilder()
                            .append("PPwifiDataProcessor#processWifiEvent DEPART onWifiDepartCallback noCreateVistiFlag:")
                            .append(snapshot.wifiNoCreateVisitLog);
                    Logger.log();
                    
                    WifiBroadcaster.notifyWifiDepart(context, ppWifiVisit);
                    ErrorReporter.reportWifiDepart(context, location.bssid, rssiStr, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                    break;
            }
        }
    }
    
    private void dispatchTagEvent(Context context, SettingsSnapshot snapshot, SessionManager.SessionEvent event)
    {
        if ((event == null) || (event.session == null) || (null == event.session.key)) {
            return;
        }
        
        // The tag id comes from the event's session key, while event.target is the Wi-Fi session
        // that triggered the event.
        String tagId = event.session.key;
        String wifiId = event.target.key;
        
        StringBuilder wifiMsg = new StringBuilder()
                .append("PPWifiDataProcessor#processWifiTagEvent wifiId:")
                .append(event.target.key)
                .append(" tagId:")
                .append(tagId);
        Logger.log();
        
        SessionManager.Session actionSession = event.target;
        String sessionKey = actionSession.key;
        SessionManager sessionMgr = SessionManager.getInstance();
        HashMap<String, SessionManager.Session> sessionMap = sessionMgr.getSessions(context, event.session.tagType);
        StringBuilder mapMsg = new StringBuilder()
                .append("PPWifiDataProcessor#processWifiTagEvent actionSession:")
                .append(actionSession)
                .append(" sessionTypeKeyHash:")
                .append(sessionMap);
        Logger.log();
        
        // The triggering Wi-Fi's visit takes the event's target type as its status. If that Wi-Fi
        // has no entry, the whole tag event is dropped.
        PPWifiVisit wifiVisit = buildVisit(wifiId, actionSession.arrivedAt, actionSession.lastSeenAt, 
                actionSession.uuid, event.targetType);
        if (wifiVisit == null) {
            return;
        }
        
        SessionManager.Session tagSession = event.session;
        List<PPWifiVisit> wifiVisits = new ArrayList<>();
        
        // Collect the visits of every Wi-Fi linked to the tag; other Wi-Fis count as sightings
        List<String> linkedKeys = new ArrayList<>(tagSession.linkedKeys);
        // The key list is copied before the loop. Null keys, and linked Wi-Fis with no stored
        // session or no entry, are left out, so the list can be shorter than the tag's links.
        for (String key : linkedKeys) {
            if (key == null) {
                continue;
            }
            
            // The triggering Wi-Fi reuses the visit built above, so it keeps its own status
            // instead of SIGHT.
            if (key.equals(wifiId)) {
                wifiVisits.add(wifiVisit);
                continue;
            }
            
            SessionManager.Session linkedSession = sessionMgr.getSession(context, TagType.WIFI, key);
            if (linkedSession == null) {
                continue;
            }
            
            PPWifiVisit linkedVisit = buildVisit(key, linkedSession.arrivedAt, linkedSession.lastSeenAt, 
                    linkedSession.uuid, EventType.SIGHT);
            if (linkedVisit != null) {
                wifiVisits.add(linkedVisit);
            }
        }
        
        // buildTag reads the triggering Wi-Fi's entry, which exists here because buildVisit just
        // returned a visit for it.
        PPWifiTag ppTag = buildTag(context, wifiId, tagId);
        
        String enterTimestamp = "";
        if (null != event.session.arrivedAt) {
            enterTimestamp = String.valueOf(DateUtils.toMillis(event.session.arrivedAt));
        }
        
        String exitTimestamp = "";
        if (null != event.session.lastSeenAt) {
            exitTimestamp = String.valueOf(DateUtils.toMillis(event.session.lastSeenAt));
        }
        
        String durationStr = "";
        Long durationMs = null;
        if ((null != event.session.arrivedAt) && (null != event.session.lastSeenAt)) {
            durationMs = event.session.lastSeenAt.getTime() - event.session.arrivedAt.getTime();
            durationStr = String.valueOf(durationMs);
        }
        
        // The tag visit and the tag refer to each other. The tag is passed in first and given its
        // parent right after, so it must be built before this line.
        PPWifiTagVisit tagVisit = new PPWifiTagVisit(wifiVisit, wifiVisits, ppTag, 
                event.session.arrivedAt, event.session.lastSeenAt, durationMs, event.session.uuid);
        ppTag.setParentWifiTagVisit(tagVisit);
        
        // Same rule as for plain events: sightings skip the report when the no-visit-log flag is
        // set.
        switch (event.type)
        {
            case ARRIVE:
                StringBuilder arriveMsg = new StringBuilder()
                        .append("PPwifiDataProcessor#processWifiTagEvent ARRIVE onWifiTagArriveCallback noCreateVistiFlag:")
                        .append(snapshot.wifiNoCreateVisitLog);
                Logger.log();
                
                WifiBroadcaster.notifyWifiTagArrive(context, tagVisit);
                ErrorReporter.reportWifiTagArrive(context, tagId, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                break;
                
            case SIGHT:
                StringBuilder sightMsg = new StringBuilder()
                        .append("PPwifiDataProcessor#processWifiTagEvent SIGHT onWifiTagSightingCallback noCreateVistiFlag:")
                        .append(snapshot.wifiNoCreateVisitLog);
                Logger.log();
                
                WifiBroadcaster.notifyWifiTagVisit(context, tagVisit);
                if (snapshot.wifiNoCreateVisitLog != true) {
                    ErrorReporter.reportWifiTagSight(context, tagId, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                }
                break;
                
            case DEPART:
                StringBuilder departMsg = new StringBuilder()
                        .append("PPwifiDataProcessor#processWifiTagEvent DEPART onWifiTagDepartCallback noCreateVistiFlag:")
                        .append(snapshot.wifiNoCreateVisitLog);
                Logger.log();
                
                WifiBroadcaster.notifyWifiTagDepart(context, tagVisit);
                ErrorReporter.reportWifiTagDepart(context, tagId, event.session.uuid, enterTimestamp, exitTimestamp, durationStr);
                break;
        }
    }
    
    /**
     * The second tag field comes from the type of the matching tag record in the Wi-Fi's location.
     * Failing that, it comes from the cached tag name, or an empty string when none is cached.
     */
    private PPWifiTag buildTag(Context context, String wifiId, String tagId)
    {
        WifiEntry wifiEntry = wifiEntries.get(wifiId);
        
        LocationEntry location = wifiEntry.location;
        if ((location == null) || (location.tags == null)) {
            String value = LocalCache.getTagName(context, tagId);
            if (value == null) {
                value = "";
            }
            return new PPWifiTag(tagId, value);
        }
        
        for (StringRecord tag : location.tags) {
            if ((tag != null) && (tag.value != null) && (tag.value.equals(tagId))) {
                return new PPWifiTag(tagId, tag.type);
            }
        }
        
        String value = LocalCache.getTagName(context, tagId);
        if (value == null) {
            value = "";
        }
        return new PPWifiTag(tagId, value);
    }
    
    /**
     * Returns null when the Wi-Fi has no entry. The duration is last seen minus arrival in
     * milliseconds, or null if either time is missing.
     */
    private PPWifiVisit buildVisit(String wifiId, Date arrivedAt, Date lastSeenAt, String uuid, EventType eventType)
    {
        WifiEntry wifiEntry = wifiEntries.get(wifiId);
        if (wifiEntry == null) {
            return null;
        }
        
        LocationEntry location = wifiEntry.location;
        List<PPWifiTag> tags = toTags(location.tags);
        PPWifi ppWifi = new PPWifi(wifiId, location.wifiName, location.bssid, location.wifiUuid, tags);
        
        Long durationMs = null;
        if ((arrivedAt != null) && (lastSeenAt != null)) {
            durationMs = lastSeenAt.getTime() - arrivedAt.getTime();
        }
        
        PPWifiVisit.PPWifiVisitStatus status = toStatus(eventType);
        return new PPWifiVisit(ppWifi, wifiEntry.rssi, arrivedAt, lastSeenAt, durationMs, uuid, status);
    }
    
    /**
     * A null or empty list gives an empty list, never null. Each record's value becomes the tag id
     * and its type becomes the second field.
     */
    private static List<PPWifiTag> toTags(List<StringRecord> stringRecords)
    {
        List<PPWifiTag> tags = new ArrayList<>();
        if ((stringRecords != null) && (stringRecords.size() > 0)) {
            for (StringRecord record : stringRecords) {
                PPWifiTag tag = new PPWifiTag(record.value, record.type);
                tags.add(tag);
            }
        }
        return tags;
    }
    
    /**
     * Returns null for any event type other than arrive, sight or depart.
     */
    private static PPWifiVisit.PPWifiVisitStatus toStatus(EventType eventType)
    {
        switch (eventType)
        {
            case ARRIVE:
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE;
                
            case SIGHT:
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_SIGHTING;
                
            case DEPART:
                return PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_DEPART;
        }
        
        return null;
    }
}
