package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.dbaccess.SendLogDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.ErrorLogDbAccess;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.model.ErrorLog;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.tasks.LogAlarmScheduler;

/**
 * Builds the event and error logs and queues them for LogUploader. Events go to the send-log table
 * under their log type; errors go to the error-log table and are sent by FeedbackTask's
 * ppm2_error step. Everything runs on the caller's thread.
 */
public final class ErrorReporter {

    /**
     * The class has only static methods and is never instantiated.
     */
    private ErrorReporter() {
    }

    // -------------------------
    // Error logs
    // -------------------------

    public static void report(Context context, SdkException e) {
        // Same as report with a null message. reportException, reportError and send below do
        // exactly the same.
        report(context, e, null);
    }

    public static void reportException(Context context, SdkException e) {
        report(context, e, null);
    }

    public static void reportError(Context context, SdkException e) {
        report(context, e, null);
    }

    public static void send(Context context, SdkException e) {
        report(context, e, null);
    }

    /**
     * Copies an ErrorEvent into an ErrorLog row; the message, when not null, goes on a new line
     * after the exception message. A row with the same message already stored only gets its
     * duplicate count raised. Nothing is stored while the server has stopped error logs. Never
     * throws, since it is called from catch blocks.
     */
    public static void report(Context context, SdkException e, String message) {
        try {
            if (context == null || PermissionFlags.hasErrorLog(context)) {
                return;
            }
            ErrorEvent event = new ErrorEvent(context, e, message);
            ErrorLog log = new ErrorLog();
            // The columns are NOT NULL, so every value goes through emptyIfNull.
            log.version = BaseEvent.emptyIfNull(event.getPlatformVersion());
            // Math.random gives a value in [0.0, 1.0), so each row gets a new string such as
            // "0.482...".
            log.random = String.valueOf(Math.random());
            log.appKey = BaseEvent.emptyIfNull(event.getAppAuthKey());
            log.checkpoint = BaseEvent.emptyIfNull(event.getDeviceId());
            log.cpApp = BaseEvent.emptyIfNull(event.getAppInfo());
            log.cpTime = BaseEvent.emptyIfNull(DateUtils.formatNow("HHmmss"));
            log.cpDate = BaseEvent.emptyIfNull(DateUtils.formatNow("yyyyMMdd"));
            log.tccm = BaseEvent.emptyIfNull(BaseEvent.getVersionCode());
            log.locationPm = BaseEvent.emptyIfNull(event.getLocationState());
            log.sdkPushPm = BaseEvent.emptyIfNull(event.getPushState());
            log.bluetoothPm = BaseEvent.emptyIfNull(event.getBluetoothState());
            log.wifiPm = BaseEvent.emptyIfNull(event.getWifiState());
            log.networkState = BaseEvent.emptyIfNull(event.getNetworkState());
            log.sdkStarted = BaseEvent.emptyIfNull(event.getSdkStarted());
            log.beaconStarted = BaseEvent.emptyIfNull(event.getBeaconStarted());
            log.geoAreaStarted = BaseEvent.emptyIfNull(event.getGeoareaStarted());
            log.wifiStarted = BaseEvent.emptyIfNull(event.getWifiStarted());
            log.totalStorageCapacity = BaseEvent.emptyIfNull(ErrorEvent.getTotalStorage());
            log.freeStorageCapacity = BaseEvent.emptyIfNull(ErrorEvent.getFreeStorage());
            log.stackTrace = BaseEvent.emptyIfNull(event.getStackTraceText());
            log.errorCode = BaseEvent.emptyIfNull(event.getErrorCode());
            log.errorName = BaseEvent.emptyIfNull(event.getErrorName());
            log.errorMessage = BaseEvent.emptyIfNull(event.getErrorMessage());

            // Rows are matched by error message only. Any id of 0 or more counts as found, and a
            // negative id means there is no such row.
            int id = ErrorLogDbAccess.findErrorLogId(context, log.errorMessage);
            if (0 <= id) {
                ErrorLogDbAccess.incrementDuplicateCount(context, id);
            } else {
                ErrorLogDbAccess.saveErrorLog(context, log);
            }
        } catch (Throwable t) {
            Logger.logException();
        }
    }

    // -------------------------
    // Event logs
    // -------------------------

    /**
     * Stores the event's URL in the send-log table under its log type. When the type's send
     * interval (seconds) has passed since its last send, which a 0 interval always has, an alarm
     * sends this row; otherwise the row waits for the daily bulk send. A negative interval marks a
     * type without a send setting, which always waits for the bulk send. Returns whether the row
     * was stored.
     */
    private static boolean queue(Context context, BaseEvent event, String logType, int sendInterval) {
        try {
            ReportBase report = new ReportBase();
            report.encodedUrl = event.getUrl();
            report.sessionId = logType;
            report.state = 0;
            // A negative id means the row was not saved: no alarm is set and false is returned.
            long id = SendLogDatabaseOps.saveItem(context, report);
            if (id < 0) {
                return false;
            }
            // The last send time is stamped by FeedbackTask; a negative difference means the clock
            // went back.
            long elapsed = DateUtils.toMillis(new Date()) - LogStore.getLogLong(context, logType);
            // The interval is multiplied as a long so large values do not overflow int. Example:
            // with an interval of 60 and the last send 30 s ago, 30000 < 60000, so no alarm is
            // set. With the last send 90 s ago, the alarm is set.
            if (0 <= sendInterval && (elapsed >= sendInterval * 1000L || elapsed < 0)) {
                LogAlarmScheduler.getInstance(context).scheduleAlarm(logType, id);
            }
            return true;
        } catch (Exception e) {
            // Any failure is only logged and gives false, so a caller never sees an exception.
            Logger.logException();
        }
        return false;
    }

    /**
     * Whether a sighting log of the visit session is to be created: the creation interval
     * (seconds) has passed since the session's last sighting log, as it always has with a 0
     * interval, for the session's first sighting, or when the clock went back. Stamps the time
     * when it has; a depart of the session removes the stamp.
     */
    private static boolean isSightingDue(Context context, String sessionId, int createInterval) {
        String key = "sighting_log_" + sessionId;
        long now = DateUtils.toMillis(new Date());
        // Stamps are keyed by session ID only. A beacon visit and a tag visit with the same
        // session ID share one stamp.
        long elapsed = now - LogStore.getLogLong(context, key);
        // Example: with an interval of 300 and the last stamp 120 s ago, 120000 < 300000, so no
        // log is created and the stamp stays. The interval counts from the last created log, not
        // from the last call.
        if (0 <= elapsed && elapsed < createInterval * 1000L) {
            return false;
        }
        // The stamp is written before the caller queues, so it holds even if that queue fails.
        LogStore.setLogLong(context, key, now);
        return true;
    }

    private static void endSighting(Context context, String sessionId) {
        // This key must match the one built in isSightingDue.
        PrefsHelper.removeKey(context, "pp_logs_data", "sighting_log_" + sessionId);
    }

    /**
     * App click from a notification.
     */
    public static void reportAppClick(Context context, String noticeId) {
        // App clicks and notification opens share the CLICK log type and its send interval.
        queue(context, new AppClickEvent(context, noticeId), "CLICK", SettingsStore.getSendClick(context));
    }

    public static void reportPpBeaconArrive(Context context, String id, String sessionId, String rssi, String start,
                                            String update, String dwell, String battery) {
        // All beacon and beacon-tag arrivals share the "arrive" log type. They therefore share one
        // send-interval clock and one send setting.
        queue(context, new PpBeaconProximityRequest(context, id, sessionId, rssi, start, update, dwell, "arrive", battery),
                "arrive", SettingsStore.getSendArrive(context));
    }

    public static void reportIBeaconArrive(Context context, String id, String sessionId, String rssi, String start,
                                           String update, String dwell) {
        queue(context, new IBeaconProximityRequest(context, id, sessionId, rssi, start, update, dwell, "arrive"),
                "arrive", SettingsStore.getSendArrive(context));
    }

    public static void reportPpBeaconVisit(Context context, String id, String sessionId, String rssi, String start,
                                           String update, String dwell, String battery) {
        // Visits are created at most once per creation interval for each session. Arrivals and
        // departs are always created.
        if (isSightingDue(context, sessionId, SettingsStore.getCreateVisit(context))) {
            queue(context, new PpBeaconProximityRequest(context, id, sessionId, rssi, start, update, dwell, "visit", battery),
                    "visit", SettingsStore.getSendVisit(context));
        }
    }

    public static void reportIBeaconVisit(Context context, String id, String sessionId, String rssi, String start,
                                          String update, String dwell) {
        if (isSightingDue(context, sessionId, SettingsStore.getCreateVisit(context))) {
            queue(context, new IBeaconProximityRequest(context, id, sessionId, rssi, start, update, dwell, "visit"),
                    "visit", SettingsStore.getSendVisit(context));
        }
    }

    /**
     * Depart of a PP beacon. The callers have no rssi, and the PP request always sends cp_rssi, so
     * it goes as an empty value.
     */
    public static void reportPpBeaconDepart(Context context, String id, String sessionId, String start,
                                            String update, String dwell, String battery) {
        // The stamp is removed first, so a later session with the same ID gets its first visit
        // logged at once.
        endSighting(context, sessionId);
        queue(context, new PpBeaconProximityRequest(context, id, sessionId, "", start, update, dwell, "depart", battery),
                "depart", SettingsStore.getSendDepart(context));
    }

    /**
     * Depart of an iBeacon; without an rssi the request leaves cp_rssi out.
     */
    public static void reportIBeaconDepart(Context context, String id, String sessionId, String start,
                                           String update, String dwell) {
        endSighting(context, sessionId);
        queue(context, new IBeaconProximityRequest(context, id, sessionId, null, start, update, dwell, "depart"),
                "depart", SettingsStore.getSendDepart(context));
    }

    public static void reportIBeaconTagArrive(Context context, String tagId, String sessionId, String start, String update,
                                              String dwell) {
        queue(context, new IBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "arrive"),
                "arrive", SettingsStore.getSendArrive(context));
    }

    public static void reportPpBeaconTagArrive(Context context, String tagId, String sessionId, String start, String update,
                                               String dwell) {
        queue(context, new PpBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "arrive"),
                "arrive", SettingsStore.getSendArrive(context));
    }

    public static void reportIBeaconTagVisit(Context context, String tagId, String sessionId, String start, String update,
                                             String dwell) {
        if (isSightingDue(context, sessionId, SettingsStore.getCreateVisit(context))) {
            queue(context, new IBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "visit"),
                    "visit", SettingsStore.getSendVisit(context));
        }
    }

    public static void reportPpBeaconTagVisit(Context context, String tagId, String sessionId, String start, String update,
                                              String dwell) {
        if (isSightingDue(context, sessionId, SettingsStore.getCreateVisit(context))) {
            queue(context, new PpBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "visit"),
                    "visit", SettingsStore.getSendVisit(context));
        }
    }

    public static void reportIBeaconTagDepart(Context context, String tagId, String sessionId, String start, String update,
                                              String dwell) {
        endSighting(context, sessionId);
        queue(context, new IBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "depart"),
                "depart", SettingsStore.getSendDepart(context));
    }

    public static void reportPpBeaconTagDepart(Context context, String tagId, String sessionId, String start, String update,
                                               String dwell) {
        endSighting(context, sessionId);
        queue(context, new PpBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, "depart"),
                "depart", SettingsStore.getSendDepart(context));
    }

    public static void reportWifiArrive(Context context, String bssid, String rssi, String sessionId, String start,
                                        String update, String dwell) {
        // Wi-Fi events use their own log types and settings, kept apart from the beacon ones.
        queue(context, new WifiProximityRequest(context, bssid, rssi, sessionId, start, update, dwell, "arrive"),
                "arrive_wifi", SettingsStore.getSendWifiArrive(context));
    }

    public static void reportWifiSight(Context context, String bssid, String rssi, String sessionId, String start,
                                       String update, String dwell) {
        if (isSightingDue(context, sessionId, SettingsStore.getCreateWifiVisit(context))) {
            queue(context, new WifiProximityRequest(context, bssid, rssi, sessionId, start, update, dwell, "visit"),
                    "visit_wifi", SettingsStore.getSendWifiVisit(context));
        }
    }

    public static void reportWifiDepart(Context context, String bssid, String rssi, String sessionId, String start,
                                        String update, String dwell) {
        endSighting(context, sessionId);
        queue(context, new WifiProximityRequest(context, bssid, rssi, sessionId, start, update, dwell, "depart"),
                "depart_wifi", SettingsStore.getSendWifiDepart(context));
    }

    public static void reportWifiTagArrive(Context context, String tagId, String sessionId, String start,
                                           String update, String dwell) {
        queue(context, new WifiTagProximityRequest(context, tagId, sessionId, start, update, dwell, "arrive"),
                "arrive_wifi", SettingsStore.getSendWifiArrive(context));
    }

    public static void reportWifiTagSight(Context context, String tagId, String sessionId, String start,
                                          String update, String dwell) {
        if (isSightingDue(context, sessionId, SettingsStore.getCreateWifiVisit(context))) {
            queue(context, new WifiTagProximityRequest(context, tagId, sessionId, start, update, dwell, "visit"),
                    "visit_wifi", SettingsStore.getSendWifiVisit(context));
        }
    }

    public static void reportWifiTagDepart(Context context, String tagId, String sessionId, String start,
                                           String update, String dwell) {
        endSighting(context, sessionId);
        queue(context, new WifiTagProximityRequest(context, tagId, sessionId, start, update, dwell, "depart"),
                "depart_wifi", SettingsStore.getSendWifiDepart(context));
    }

    /**
     * Wi-Fi detect log. It has no send setting, so the daily bulk send takes it.
     */
    public static void reportWifiDetect(Context context, HashMap<String, String> wifiInfo, String detectTime,
                                        String detectLocation) {
        // With -1, no alarm is ever set for this row.
        queue(context, new WifiDetectRequest(context, wifiInfo, detectTime, detectLocation), "wifi_detect", -1);
    }

    public static void reportBeaconStarted(Context context) {
        queue(context, new IBeaconServiceStartRequest(context), "servicestart", SettingsStore.getSendBeaconStart(context));
    }

    public static void reportGeoAreaStarted(Context context) {
        queue(context, new GeoProximityEvent(context), "servicestart_geo", SettingsStore.getSendGeoAreaStart(context));
    }

    public static void reportWifiStarted(Context context) {
        queue(context, new WifiServiceStartRequest(context), "servicestart_wifi", SettingsStore.getSendWifiStart(context));
    }

    public static void reportGeoAreaEnter(Context context, String geoId, String geoName, String tagIds, String dwell,
                                          String sessionId) {
        queue(context, new GeoAreaEvent(context, geoId, geoName, tagIds, dwell, sessionId, "at"),
                "at", SettingsStore.getSendGeoAt(context));
    }

    public static void reportGeoAreaExit(Context context, String geoId, String geoName, String tagIds, String dwell,
                                         String sessionId) {
        queue(context, new GeoAreaEvent(context, geoId, geoName, tagIds, dwell, sessionId, "left"),
                "left", SettingsStore.getSendGeoLeft(context));
    }

    /**
     * Impression of a notice shown by the SDK.
     */
    public static void sendNotice(Context context, String noticeId, String title, String message, String pushType,
                                  String detectKind, String detectTagId, String detectId) {
        // false sends the impression as shown by the SDK. sendDeferredNotice passes true to send
        // it as call_notification.
        queue(context, new PushEvent(context, noticeId, title, message, "IMP", false, pushType, detectKind, detectTagId, detectId),
                "IMP", SettingsStore.getSendImp(context));
    }

    /**
     * Impression of a notice that came through the app's own call, sent as call_notification.
     */
    public static void sendDeferredNotice(Context context, String noticeId, String title, String message,
                                          String pushType, String detectKind, String detectTagId, String detectId) {
        queue(context, new PushEvent(context, noticeId, title, message, "IMP", true, pushType, detectKind, detectTagId, detectId),
                "IMP", SettingsStore.getSendImp(context));
    }

    public static void reportLocalReceive(Context context, String noticeId, String title, String message,
                                          String pushType, String detectKind, String detectTagId, String detectId) {
        // Same as sendNotice.
        sendNotice(context, noticeId, title, message, pushType, detectKind, detectTagId, detectId);
    }

    public static void reportLocalDeferred(Context context, String noticeId, String title, String message,
                                           String pushType, String detectKind, String detectTagId, String detectId) {
        sendDeferredNotice(context, noticeId, title, message, pushType, detectKind, detectTagId, detectId);
    }

    public static void reportNotificationOpen(Context context, String noticeId, String title, String message) {
        // Opens have no push type or detection values, so those go as null.
        queue(context, new PushEvent(context, noticeId, title, message, "CLICK", false, null, null, null, null),
                "CLICK", SettingsStore.getSendClick(context));
    }

    // -------------------------
    // Statistics
    // -------------------------

    /**
     * User status (UserActivityRequest, cp_act USER). It has no send setting, so the daily bulk
     * send takes it.
     */
    public static void sendUserStatistics(Context context) {
        queue(context, new UserActivityRequest(context), "USER", -1);
    }

    /**
     * No event class, setting or stored value in the SDK describes app statistics, so nothing is
     * sent.
     */
    public static void sendAppStatistics(Context context) {
    }

    /**
     * The device values (OS, model, advertising id) already go with the user statistics, and
     * nothing else describes device statistics, so nothing is sent.
     */
    public static void sendDeviceStatistics(Context context) {
    }

    /**
     * Nothing in the SDK describes daily statistics, so nothing is sent.
     */
    public static void sendDailyStatistics(Context context) {
    }

    /**
     * Sends the location histories kept in the log preferences: the "location" history with its
     * detail as LocationHistoryEvent, the "to_be_location" history with its detail as
     * LocationHistoryRequest. The detail goes in the point parameter. A history is removed once
     * it is queued, so each is sent once.
     */
    public static void doAggregate24HourLogs(Context context) {
        String location = LogStore.getLocationHistory(context);
        String detail = LogStore.getDetailLocationHistory(context);
        // Nothing is queued when both histories are empty. The keys are removed only when the row
        // was stored, so a failed save keeps the histories for the next run.
        if ((!TextUtils.isEmpty(location) || !TextUtils.isEmpty(detail))
                && queue(context, new LocationHistoryEvent(context, BaseEvent.emptyIfNull(location),
                        BaseEvent.emptyIfNull(detail)), "location", -1)) {
            // Both keys are removed together, even when only one of them held a value.
            PrefsHelper.removeKey(context, "pp_logs_data", "location_history_key");
            PrefsHelper.removeKey(context, "pp_logs_data", "detail_location_history_key");
        }

        // The detail of this history is what LogStore.appendDetailLocation writes.
        String toBeLocation = LogStore.getToBeLocationHistory(context);
        String toBeDetail = PrefsHelper.getString(context, "pp_logs_data", "detail_to_be_location_history_key");
        // Same rule as for the first history: the keys are removed only after the row is stored.
        if ((!TextUtils.isEmpty(toBeLocation) || !TextUtils.isEmpty(toBeDetail))
                && queue(context, new LocationHistoryRequest(context, BaseEvent.emptyIfNull(toBeLocation),
                        BaseEvent.emptyIfNull(toBeDetail)), "to_be_location", -1)) {
            PrefsHelper.removeKey(context, "pp_logs_data", "to_be_location_history_key");
            PrefsHelper.removeKey(context, "pp_logs_data", "detail_to_be_location_history_key");
        }
    }

    /**
     * Nothing in the SDK keeps counts to aggregate into a log, so nothing is sent.
     */
    public static void doAggregate24HourCounts(Context context) {
    }
}
