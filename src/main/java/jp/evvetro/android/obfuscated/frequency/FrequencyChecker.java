/*
 * Checks whether a frequency configuration still holds its default values, and resets a
 * notification's counters once one of its configured excluded days has begun. isDefaultConfig
 * looks only at the six limit fields and stops at the first non-default one.
 * updateNotificationForExclusion compares each exclusion day with the current time and with the
 * record's resetTime. On a reset it clears stored counts through NotificationStore, mutates the
 * passed record and returns that same object.
 */
package jp.evvetro.android.obfuscated.frequency;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.NotificationRecord;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.NotificationStore;

/**
 * 抑制設定チェッククラス
 */
public final class FrequencyChecker {

    /*
     * 設定対象の確認
     */
    public static boolean isDefaultConfig(FrequencyConfig config) {

        if (config == null) {
            return true;
        }

        // 1日の通知最大数
        boolean isMaxNoticeCountDailyDefault = config.getMaxNoticeCountDaily() == 0;
        if (!isMaxNoticeCountDailyDefault) {
            return false;
        }

        // 通知不可時間帯の開始時刻
        String ngStartTime = config.getNgStartTime();
        // A null start or end time counts as default just like "00:00"; dailyNoticeCount,
        // configUpdateDay and excludedDates are not examined.
        if (ngStartTime != null) {
            boolean isNgStartTimeDefault = ngStartTime.equals("00:00");
            if (!isNgStartTimeDefault) {
                return false;
            }
        }

        // 通知不可時間帯の終了時刻
        String ngEndTime = config.getNgEndTime();
        if (ngEndTime != null) {
            boolean isNgEndTimeDefault = ngEndTime.equals("00:00");
            if (!isNgEndTimeDefault) {
                return false;
            }
        }

        // ユーザーへの通知送信間隔
        boolean isUserPushIntervalTimeDefault = config.getUserPushIntervalTime() == 0;
        if (!isUserPushIntervalTimeDefault) {
            return false;
        }

        // 通知同士の送信間隔
        boolean isPushIntervalTimeDefault = config.getPushIntervalTime() == 0;
        if (!isPushIntervalTimeDefault) {
            return false;
        }

        // 通知送信上限数
        boolean isPushLimitDefault = config.getPushLimit() == 0;
        if (!isPushLimitDefault) {
            return false;
        }
        return true;
    }

    //現在日と無効日の比較を行い、無効日に含まれていた場合、キャンペーン情報をリセットする。
    public static NotificationRecord updateNotificationForExclusion(Context context, NotificationRecord notification, FrequencyConfig config) {

        //当日
        long nowEpoch = 0;
        // Exclusion days parse with this yyyy-MM-dd format to local midnight, and today's string
        // in the same format is compared with resetTime.
        SimpleDateFormat dfYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowSimpleYMD = dfYMD.format(new Date());

        //無効日の期間を確認。無効日となっていた場合、通知設定をリセットする。
        HashMap<String, String> exclusionDayList = config.getExcludedDates();
        nowEpoch = new Date().getTime();

        if (exclusionDayList != null) {
            // Only values are read. The first entry that triggers a decision returns, so HashMap
            // iteration order decides among several qualifying days.
            for (Map.Entry<String, String> entry : exclusionDayList.entrySet()) {
                try {
                    String exclusionDayStr = entry.getValue();
                    Date exclusionDay = null;

                    if (exclusionDayStr != null && !"null".equals(exclusionDayStr)) {
                        exclusionDay = dfYMD.parse(exclusionDayStr);

                        // True from the exclusion day's midnight on, so today's exclusion day
                        // qualifies but a future one does not.
                        if (exclusionDay.getTime() < nowEpoch) {
                            // An unparseable resetTime throws ParseException, which is reported
                            // below before the loop tries the next entry.
                            if ((notification.resetTime == null || notification.resetTime.equals("") || exclusionDay.getTime() > dfYMD.parse(notification.resetTime).getTime())) {

                                boolean isClear = notification.resetTime == null;
                                // Example: a resetTime two days ago and an exclusion day of
                                // yesterday clear the counters. An empty resetTime also resets,
                                // because it never equals today's string.
                                boolean isReset = !nowSimpleYMD.equals(notification.resetTime);
                                if (isClear || isReset) {
                                    NotificationStore.clearNoticedCount(context, notification.notificationId);
                                    notification.notifiedCount = 0;
                                    notification.openedCount = 0;
                                    NotificationStore.setLastNoticedDate(context, notification.notificationId, null);
                                    // With resetTime set to today, later calls that day find no
                                    // exclusion day later than it and leave the record alone.
                                    notification.resetTime = nowSimpleYMD;
                                    return notification;
                                } else {
                                    return notification;
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                }
            }
        }

        return notification;
    }

}
