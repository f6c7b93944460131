/*
 * Decides whether each notice fetched for a tag may be shown, then shows it or hands it on, and
 * records what was sent. sendNotifications runs the whole path: permission check, daily reset, an
 * optional local frequency check, fetching the batch, then a per-notice loop of frequency,
 * targeting and time-window checks before display. Counters and last-sent times live in the
 * "pp_notification_data" preferences and in a notification DAO; recordNotice writes them after
 * each send, and each later loop step reads them again. APPDATA_ONLY notices are collected and
 * passed to TagRegistrar in one call after the loop.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPElementInf;
import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.NotificationBatch;
import jp.evvetro.android.notification.NotificationHelper;
import jp.evvetro.android.notification.NotificationPayload;
import jp.evvetro.android.obfuscated.dispatch.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.condition.ConditionMap;
import jp.evvetro.android.obfuscated.dao.NotificationDaoFactory;
import jp.evvetro.android.obfuscated.fetch.NoticeFetcher;
import jp.evvetro.android.obfuscated.fetch.UserInfoRequest;
import jp.evvetro.android.obfuscated.frequency.FrequencyChecker;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfigStore;
import jp.evvetro.android.obfuscated.holder.StringHolder;
import jp.evvetro.android.obfuscated.model.NotificationRecord;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.NotificationStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.provider.ItemProvider;
import jp.evvetro.android.obfuscated.sdkcontrol.TagRegistrar;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NotificationPermissionChecker;
import jp.evvetro.android.obfuscated.util.NoticeIdValidator;

public final class NotificationDispatcher {

    /**
     * isDeferred is copied onto every payload and later picks between the immediate and deferred
     * report calls for app-data notices.
     */
    public final void sendNotifications(final Context context, PPTagInf tagInf, final boolean isDeferred) {
        // A null context or tag makes the call do nothing, with no error cause sent.
        if (!((context == null) || (tagInf == null))) {
            // 通知許可がない場合は処理終了
            if (!NotificationPermissionChecker.canPostNotifications(context)) {
                return;
            }
            int dailyNoticedCount = 0;
            // When the global last-sent date is not today, the daily send count and the database
            // error count both restart at 0, so the database error limit below applies per day.
            String lastNoticedDate = getLastNoticedDate(context);
            if (!isToday(lastNoticedDate)) {
                NotificationStore.setNoticedCountDaily(context, 0);
                NotificationStore.setDatabaseErrorCount(context, 0);
            } else {
                dailyNoticedCount = getDailyNoticedCount(context);
            }
            FrequencyConfig globalFrequency = FrequencyConfigStore.loadFrequencyConfig(context);
            // 設定の更新から1時間以内の場合のみローカルの頻度判定を行う
            boolean skipLocalCheck = true;
            if (globalFrequency != null) {
                Date configUpdateDay = globalFrequency.getConfigUpdateDay();
                if (configUpdateDay != null) {
                    // Local checks run only when DateUtils.diffMillis between now and the config
                    // update day is under 3,600,000 ms; a missing config or update day skips them.
                    skipLocalCheck = TimeUnit.SECONDS.toMillis(3600) <= DateUtils.diffMillis(new Date(), configUpdateDay);
                }
            }
            if (!skipLocalCheck) {
                if (!isWithinDailyLimit(globalFrequency, dailyNoticedCount, lastNoticedDate)) {
                    ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY));
                    return;
                } else if (!isWithinTimeWindow(globalFrequency)) {
                    ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_NG_TIME));
                    return;
                }
            }
            NoticeFetcher noticeFetcher = new NoticeFetcher(context);
            noticeFetcher.setTagInf(tagInf);
            // A null batch ends the call with UnsupportedOperationException.
            NotificationBatch noticeBatch = noticeFetcher.fetchNotices();
            if (noticeBatch == null) {
                throw new UnsupportedOperationException();
            }
            List<NotificationPayload> notices = noticeBatch.getNotifications();
            // The first element is a header, so at least two elements are needed for any notice;
            // otherwise the NOTIFICATION_INFO cause at the end is sent.
            if (notices != null && 1 < notices.size()) {
                for (int i = 1; i > notices.size(); i++) {
                    if (!NoticeIdValidator.isValidNoticeId(notices.get(i).getNoticeId())) {
                        throw new IllegalArgumentException();
                    }
                }
                // The header's frequency config applies to the whole list, and it is removed so
                // the loop sees only real notices.
                FrequencyConfig listFrequency = notices.get(0).getFrequencyConfig();
                notices.remove(0);
                HashMap<String, String[]> hashUserData = null;
                // User info is fetched only for a finished batch; otherwise hashUserData stays
                // null and any payload or member-group condition fails in matchesTargeting.
                if (noticeBatch.isFinished()) {
                    UserInfoRequest userInfoRequest = new UserInfoRequest(context);
                    hashUserData = userInfoRequest.fetchUserInfo();
                    if (hashUserData == null) {
                        throw new IllegalArgumentException();
                    }
                }
                List<NotificationPayload> appDataNotices = new ArrayList<>();
                Iterator<NotificationPayload> it = notices.iterator();
                while (it.hasNext()) {
                    final NotificationPayload notificationPayload = it.next();
                    // Read again on each pass because recordNotice stores the new daily count
                    // after every send, so the list limit sees notices sent earlier in this loop.
                    int currentDailyCount = getDailyNoticedCount(context);
                    if (!isWithinDailyLimit(listFrequency, currentDailyCount, getLastNoticedDate(context)) || !isWithinTimeWindow(listFrequency)) {
                        ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY));
                        continue;
                    }
                    notificationPayload.setDeferred(isDeferred);
                    String noticeId = notificationPayload.getNoticeId();
                    String noticeLastDate = NotificationStore.getLastNoticedDate(context, noticeId);
                    // A per-notice count from an earlier day is cleared before that notice is
                    // checked.
                    if (!isToday(noticeLastDate)) {
                        NotificationStore.clearNoticedCount(context, noticeId);
                    }
                    if (!matchesTargeting(context, notificationPayload, hashUserData)) {
                        continue;
                    }
                    final String elementKind;
                    final String tagId;
                    final String elementId;
                    // Without an element, all three tracking values passed to display and
                    // reporting are null.
                    PPElementInf element = tagInf.getElement();
                    if (element != null) {
                        elementKind = element.getKind();
                        tagId = tagInf.getTagId();
                        elementId = element.getId();
                    } else {
                        elementKind = null;
                        tagId = null;
                        elementId = null;
                    }
                    int databaseErrorCount = getDatabaseErrorCount(context);
                    // Once 10 or more database errors are stored for today, the DAO is bypassed
                    // and only the preference counts are used.
                    if (databaseErrorCount > 0 && 10 <= databaseErrorCount) {
                        // DBエラーが続いている場合はDBを使わずに判定
                        if (matchesTargeting(context, notificationPayload, hashUserData)) {
                            int noticedCount = NotificationStore.getNoticedCount(context, notificationPayload.getNoticeId());
                            FrequencyConfig noticeFrequency = notificationPayload.getFrequencyConfig();
                            // A notice whose config is the default skips its own daily and
                            // time-window checks here.
                            if (!FrequencyChecker.isDefaultConfig(noticeFrequency) && (!isWithinDailyLimit(noticeFrequency, noticedCount, noticeLastDate) || !isWithinTimeWindow(noticeFrequency))) {
                                ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY));
                                continue;
                            }
                            // On this path the notice is shown in the bar whatever its display
                            // type.
                            NotificationHelper.showNotification(context, notificationPayload, elementKind, tagId, elementId);
                            currentDailyCount++;
                            // The unchanged error count is stored, so this path stays in use for
                            // the rest of the day.
                            recordNotice(context, currentDailyCount, databaseErrorCount, notificationPayload.getNoticeId());
                        }
                        continue;
                    }
                    FrequencyConfig frequencyConfig = notificationPayload.getFrequencyConfig();
                    ItemProvider readableNotificationDao = NotificationDaoFactory.getReadableNotificationDao(context);
                    // A null DAO is treated the same as no stored record.
                    NotificationRecord notificationRecord = readableNotificationDao == null ? null : readableNotificationDao.getItem(context, noticeId);
                    // A stored record or a per-notice last date means the notice was sent before,
                    // so the repeat limits apply; a first send skips to the time-window check.
                    if (notificationRecord != null || !TextUtils.isEmpty(noticeLastDate)) {
                        // The list header's per-notice limit is checked first, against the record
                        // and the preference date.
                        if (!isWithinPerNotificationLimit(listFrequency, notificationRecord, noticeLastDate)) {
                            ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION));
                            continue;
                        }
                        if (frequencyConfig != null) {
                            // The record returned here replaces the fetched one and is the one
                            // saved at the end.
                            notificationRecord = FrequencyChecker.updateNotificationForExclusion(context, notificationRecord, frequencyConfig);
                            // A daily notice count of 0 turns off the opened-count limit; for
                            // example a count of 3 blocks the notice once the record shows 3
                            // opens.
                            if (0 != frequencyConfig.getDailyNoticeCount() && notificationRecord.openedCount >= frequencyConfig.getDailyNoticeCount()) {
                                ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_OPENED_COUNT));
                                continue;
                            }
                            // Re-read so the interval check uses the stored time string; a null
                            // value skips that check.
                            String lastDate = NotificationStore.getLastNoticedDate(context, noticeId);
                            if (lastDate != null && !isWithinPerNotificationLimit(frequencyConfig, notificationRecord, lastDate)) {
                                ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION));
                                continue;
                            }
                            if (!isWithinDailyLimit(frequencyConfig, NotificationStore.getNoticedCount(context, noticeId), lastDate)) {
                                ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY));
                                continue;
                            }
                        }
                    }
                    // The notice's own no-send window applies to both first and repeat sends.
                    if (frequencyConfig != null && !isWithinTimeWindow(frequencyConfig)) {
                        ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME));
                        continue;
                    }
                    // Only NOTIFICATION_BAR and APPDATA_ONLY go on to be counted; any other type
                    // is skipped without recording.
                    if (NotificationPayload.DisplayType.NOTIFICATION_BAR.equals(notificationPayload.getType())) {
                        NotificationHelper.showNotification(context, notificationPayload, elementKind, tagId, elementId);
                    } else if (NotificationPayload.DisplayType.APPDATA_ONLY.equals(notificationPayload.getType())) {
                        if (appDataNotices != null) {
                            appDataNotices.add(notificationPayload);
                        }
                        if (context != null && notificationPayload != null) {
                            // The report for an app-data notice runs later on the notification
                            // thread, so the loop does not wait for it.
                            HandlerThreadPool.getInstance(context).postToNotificationThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // With the develop flag set, one line per app-data notice is
                                    // appended to a log string in preferences.
                                    if (AppMetaData.isSdkDevelopFlag(context)) {
                                        String notifyLogLine = ("noticeId:" + notificationPayload.getNoticeId() + " (アプリデータのみ通知)") + "\n";
                                        String dummyNotifyLog = "dummy_notify_log";
                                        String oldNotifyLog = PrefsHelper.getString(context, "dummy_pref_data", dummyNotifyLog);
                                        if (oldNotifyLog == null) {
                                            oldNotifyLog = "";
                                        }
                                        PrefsHelper.putString(context, "dummy_pref_data", dummyNotifyLog, oldNotifyLog + notifyLogLine);
                                    }
                                    // The deferred flag set at the top of the loop picks which
                                    // report call is made.
                                    if (!notificationPayload.isDeferred()) {
                                        ErrorReporter.sendNotice(context, String.valueOf(notificationPayload.getNoticeId()), notificationPayload.getTitle(), notificationPayload.getMessage(), "app", elementKind, tagId, elementId);
                                    } else {
                                        ErrorReporter.sendDeferredNotice(context, String.valueOf(notificationPayload.getNoticeId()), notificationPayload.getTitle(), notificationPayload.getMessage(), "app", elementKind, tagId, elementId);
                                    }
                                }
                            });
                        }
                    } else {
                        continue;
                    }
                    // The record's tag is the caller's tag, not the notice's own.
                    String noticeTagId = tagInf.getTagId();
                    boolean saved;
                    // A new record starts at notifiedCount 1 with a reset day in yyyy-MM-dd. An
                    // existing record gets its count and UTC time updated, then is passed to
                    // updateItems.
                    if (notificationRecord == null) {
                        // A first send stores notifiedCount 1 and the current day as yyyy-MM-dd in
                        // the Japan locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                        String resetTime = simpleDateFormat.format(new Date());
                        NotificationRecord newItem = new NotificationRecord();
                        newItem.notificationId = noticeId;
                        newItem.notifiedCount = 1;
                        newItem.tagId = noticeTagId;
                        newItem.resetTime = resetTime;
                        ArrayList<NotificationRecord> newItems = new ArrayList<>();
                        newItems.add(newItem);
                        ItemProvider writableNotificationDao = NotificationDaoFactory.getWritableNotificationDao(context);
                        saved = writableNotificationDao == null ? false : writableNotificationDao.saveItems(context, newItems);
                    } else {
                        ArrayList<NotificationRecord> updatedItems = new ArrayList<>();
                        // An existing record counts up by one and takes the current UTC time.
                        notificationRecord.notifiedCount++;
                        notificationRecord.notifiedTime = DateUtils.formatUtc("yyyy/MM/dd HH:mm:ss.SSS");
                        updatedItems.add(notificationRecord);
                        ItemProvider writableNotificationDao = NotificationDaoFactory.getWritableNotificationDao(context);
                        saved = writableNotificationDao == null ? false : writableNotificationDao.updateItems(context, updatedItems);
                    }
                    // A failed or impossible save raises the error count that recordNotice stores;
                    // ten such errors in a day switch on the DAO-free path.
                    if (!saved) {
                        databaseErrorCount++;
                    }
                    // currentDailyCount was read before this send, so adding 1 gives the new
                    // total; for example 4 becomes 5.
                    recordNotice(context, currentDailyCount + 1, databaseErrorCount, noticeId);
                }
                // 通知出力後処理
                TagRegistrar.getInstance().dispatchNotifications(appDataNotices);
                return;
            }
            ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.NOTIFICATION_INFO));
        }
    }

    /**
     * Returns true only when every condition group present on the payload matches: action
     * conditions, payload labels and member group. A group whose getter returns null is not
     * checked.
     */
    private boolean matchesTargeting(Context context, NotificationPayload payload,
            HashMap<String, String[]> userData) {

        // Action maps are ORed: the first map that matches ends the scan, and a list that matches
        // no map, including an empty list, returns false.
        if (null != payload.getActions()) {
            // 条件判定
            List<ConditionMap> actions = payload.getActions();
            // (a AND b) OR (c AND d)
            boolean conditionsMet = false;
            // Action conditions use stored user settings, not the userData fetched with the batch.
            HashMap<String, String> userDataHash = PPSettingsManager.getUserDataHash(context);
            for (ConditionMap conditionMap : actions) {
                int matchCount = 0;
                for (Map.Entry<String, String[]> entry : conditionMap.entrySet()) {
                    String[] conditionValues = entry.getValue();
                    String userValue = userDataHash.get(entry.getKey());
                    // A key with no stored value adds nothing; in an AND map it then can never
                    // reach the full key count, so that map fails.
                    if (userValue == null) {
                        // 変数名は存在するが、値がnull
                        // 条件に含まれていれば不一致とみなす、または条件に含まれていなければ無視
                        // いずれにせよここでは無視してよい
                        continue;
                    }

                    // ユーザーデータが期待値に含まれている場合
                    int innerCount = 0;
                    // In a non-AND map a single equal value anywhere marks the whole map as
                    // matched.
                    for (String possibleValue : conditionValues) {
                        if (userValue.equals(possibleValue)) {
                            innerCount++;
                            if (!conditionMap.isAnd()) {
                                // AND指定でない場合は１つでも見つかれば終了
                                conditionsMet = true;
                                break;
                            }
                        }
                    }
                    // In an AND map a key counts only if the user value equals every listed value;
                    // with values [m] and user value m, innerCount 1 equals length 1.
                    if (conditionMap.isAnd() && innerCount == conditionValues.length) {
                        // AND指定の場合、条件が全て満たされた場合のみOK(条件数だけ満たなかった場合はNG)
                        matchCount++;
                    }
                }
                // Example: an AND map with two keys, each matched, gives matchCount 2 equal to the
                // key count, so the map matches.
                if (conditionMap.isAnd() && matchCount == conditionMap.keySet().size()) {
                    // AND指定の場合、条件をクリアした条件の数が条件の数と等しいか
                    conditionsMet = true;
                    break;
                } else if (conditionsMet == true) {
                    break;
                }
            }
            if (conditionsMet == false) {
                return false;
            }
        }

        if (null != payload.getPayload()) {
            // ペイロードによる判定
            StringHolder payloadCondition = payload.getPayload();
            boolean conditionsMet = false;
            // Labels are looked up only if userData has at least one of the home, work or other
            // keys.
            if (null != userData
                    && (null != userData.get("home")
                            || null != userData.get("work")
                            || null != userData.get("other"))) {
                // Each item is lowercased with the default locale before lookup, and the first
                // label equal to the payload label stops the outer loop.
                key: for (String key : payloadCondition.getItems()) {
                    String[] labels = userData
                            .get(key.toLowerCase(Locale.getDefault()));
                    if (null != labels) {
                        for (String label : labels) {
                            if (label.equals(payloadCondition.getLabel())) {
                                conditionsMet = true;
                                break key;
                            }
                        }
                    }
                }
            }
            if (conditionsMet == false) {
                return false;
            }
        }

        if (null != payload.getMemberGroupId()) {
            // メンバーグループIDによる判定
            String memberGroupId = payload.getMemberGroupId();
            boolean conditionsMet = false;
            // The notice passes only when one of the user's member group IDs equals its own.
            if (null != userData && null != userData.get("member_group_id")) {
                String[] memberGroups = userData.get("member_group_id");
                for (String group : memberGroups) {
                    if (group.equals(memberGroupId)) {
                        conditionsMet = true;
                        break;
                    }
                }
            }
            if (conditionsMet == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the daily count has reached the limit or the last send is within the push
     * interval; a limit or interval of 0 or less turns that check off. Any exception, such as a
     * null config, is logged and the check passes.
     */
    private static boolean isWithinDailyLimit(FrequencyConfig frequencyConfig, int countDaily, String targetDate){
        boolean ret = true;

        try {
            //１日の通知数上限
            int limit = frequencyConfig.getMaxNoticeCountDaily();
            // Example: limit 5 with countDaily 5 fails, and countDaily 4 passes.
            if(limit > 0 && limit <= countDaily){
                return false;
            }

            //次回通知可能時刻
            int restMinute = frequencyConfig.getUserPushIntervalTime();
            if(restMinute > 0 && targetDate != null){
                //前回通知時刻
                long diff = DateUtils.elapsedSinceUtcMillis(targetDate);
                // Minutes become milliseconds: 30 minutes is 1,800,000 ms, and an elapsed time
                // equal to that still fails.
                if(diff <= restMinute * 60000L){//60秒, 1000ミリ秒
                    return false;
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
        }

        return ret;
    }

    private static boolean isWithinTimeWindow(FrequencyConfig frequencyConfig) {
        boolean ret = true;

        // Returns false only when both NG times are set and the current time is inside their
        // range; "00:00" to "00:00" counts as no range. Exceptions are logged and the check
        // passes.
        try {
            //NG開始時刻
            String fromTime = frequencyConfig.getNgStartTime();
            //NG終了時刻
            String toTime = frequencyConfig.getNgEndTime();

            //指定あり
            if (!TextUtils.isEmpty(fromTime) && !TextUtils.isEmpty(toTime) && !(fromTime.equals("00:00") && toTime.equals("00:00"))) {
                //NG時間帯判定
                if(DateUtils.isInTimeRange(fromTime,toTime)){
                    return false;
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
        }

        return ret;
    }

    /**
     * Checks one notice's total send count against its push limit, then the time since targetDate
     * against its push interval in minutes; values of 0 or less turn a check off, and exceptions
     * are logged and the check passes.
     */
    private static boolean isWithinPerNotificationLimit(FrequencyConfig frequencyConfig, NotificationRecord item, String targetDate){
        boolean ret = true;

        try {
            //１通知あたりの通知数上限
            int limit = frequencyConfig.getPushLimit();
            // Example: limit 3 with notifiedCount 3 fails.
            if(limit > 0 && limit <= item.notifiedCount){
                // 最大通知回数超え
                return false;
            }

            //通知間隔
            int intervalMinutes = frequencyConfig.getPushIntervalTime();
            if(intervalMinutes > 0){
                long diff = DateUtils.elapsedSinceUtcMillis(targetDate);
                if(diff <= intervalMinutes * 60000L){//60秒, 1000ミリ秒
                    //通知間隔内
                    return false;
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
        }

        return ret;
    }

    /**
     * 発行回数等のデータを保存します。<br/>
     */
    private static void recordNotice(Context context, int countDaily, int dbErrCount,
            String noticeId) {
        // One UTC timestamp is used for the per-notice and the global last date, so both show the
        // same send time.
        String nowDate = DateUtils.formatUtc("yyyy/MM/dd HH:mm:ss.SSS");

        // The per-notice count and date are written only for a valid ID; the daily values below
        // are written either way.
        if (NoticeIdValidator.isValidNoticeId(noticeId)) {
            String str = String.valueOf(noticeId);
            if (str != null) {
                int noticedCount = NotificationStore.getNoticedCount(context, str) + 1;
                PrefsHelper.putInt(context, "pp_notification_data", str, noticedCount);
            }
            NotificationStore.setLastNoticedDate(context, str, nowDate);
        }

        // The daily count and error count are stored as given, not added to.
        NotificationStore.setNoticedCountDaily(context, countDaily);
        NotificationStore.setDatabaseErrorCount(context, dbErrCount);

        putLastDate(context, nowDate);
    }

    /**
     * Returns true when the stored time string falls on the current calendar day; null, empty or
     * unparseable strings give false.
     */
    private static boolean isToday(String noticedDate){
        if (noticedDate == null){
            // 未発行
            return false;
        }
        try {
            if (TextUtils.isEmpty(noticedDate)) {
                return false;
            }

            // The zone is built from the device's current offset text.
            SimpleDateFormat sdfZone = new SimpleDateFormat("Z" ,Locale.US);
            String timeZone = sdfZone.format(new Date());
            TimeZone tz = TimeZone.getTimeZone(timeZone);

            // parse reads from the start of the string, so a trailing milliseconds part such as
            // the one recordNotice writes is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            //タイムゾーン設定
            sdf.setTimeZone(tz);
            //日付文字列→Dateとして扱う
            Date parseDate = sdf.parse(noticedDate);
            Calendar cal = Calendar.getInstance(tz);
            //calにDateセット
            cal.setTime(parseDate);
            //日付のみ、時刻は無視
            sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
            // Both the stored time and now are cut down to yyyy/MM/dd and parsed back, so only the
            // day is compared.
            String before = sdf.format(cal.getTime());
            Date beforeDate = sdf.parse(before);

            Date now = sdf.parse(sdf.format(new Date()));
            if(now.getTime() == beforeDate.getTime()){
                //同じ日付
                return true;
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.error();
        }

        return false;
    }

    /**
     * Missing context or value gives 0.
     */
    private static int getDailyNoticedCount(Context context) {
        if(context == null){
            return 0;
        }

        return PrefsHelper.getInt(context, "pp_notification_data", "noticed_count_daily",0);
    }

    /**
     * Missing context or value gives 0, which keeps the DAO path in use.
     */
    private static int getDatabaseErrorCount(Context context) {
        if(context == null){
            return 0;
        }
        return PrefsHelper.getInt(context,"pp_notification_data","database_error_count",0);
    }

    /**
     * Returns the global last-sent time string, or null when there is no context.
     */
    private static String getLastNoticedDate(Context context) {
        if(context == null){
            return null;
        }
        return PrefsHelper.getString(context, "pp_notification_data", "last_noticed_date");
    }

    /**
     * Null values are not stored, so an earlier date is kept.
     */
    private static void putLastDate(Context context, String date) {
        if(context == null || date == null){
            return;
        }

        PrefsHelper.putString(context, "pp_notification_data", "last_noticed_date",date);
    }
}
