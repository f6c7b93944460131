/*
 * Holds one frequency-limit configuration as a plain mutable bean with no validation.
 * FrequencyConfigStore persists every field except dailyNoticeCount and excludedDates.
 * FrequencyChecker treats zero counts and "00:00" or null times as the default state.
 */
package jp.evvetro.android.obfuscated.frequency;

import java.util.Date;
import java.util.HashMap;

/**
 * 抑制設定データ
 */
public final class FrequencyConfig {

    /*
     * 1日の最大通知数
     */
    private int maxNoticeCountDaily;


    /*
     * 開始時刻
     */
    private String ngStartTime;

    /*
     * 終了時刻
     */
    private String ngEndTime;

    /*
     * 1ユーザーへの通知送信間隔
     */
    private int userPushIntervalTime;

    /*
     * 通知送信上限数
     */
    private int pushLimit;

    /*
     * 通知同士の送信間隔
     */
    private int pushIntervalTime;

    /*
     * 1日の通知実行数
     */
    private int dailyNoticeCount;

    /*
     * 設定取得日
     */
    private Date configUpdateDay;

    /*
    無効日
     */
    private HashMap<String, String> excludedDates;

    /**
     * 1日の最大通知数を取得
     */
    public final int getMaxNoticeCountDaily() {
        // Zero is the value FrequencyChecker.isDefaultConfig accepts as default. The store falls
        // back to 1 when a saved value is empty or not a number.
        return maxNoticeCountDaily;
    }

    /**
     * 1日の最大通知数を設定
     *
     * @param maxNoticeCountDaily 1日の最大通知数
     */
    public final void setMaxNoticeCountDaily(int maxNoticeCountDaily) {
        this.maxNoticeCountDaily = maxNoticeCountDaily;
    }

    /**
     * 通知禁止時間帯の開始時刻を取得
     */
    public final String getNgStartTime() {
        // Default is "00:00". The store passes saved text through without parsing, so any string
        // or null can arrive here.
        return ngStartTime;
    }

    /**
     * 通知禁止時間帯の開始時刻を設定
     *
     * @param ngStartTime 通知禁止時間帯の開始時刻
     */
    public final void setNgStartTime(String ngStartTime) {
        this.ngStartTime = ngStartTime;
    }

    /**
     * 通知禁止時間帯の終了時刻を取得
     */
    public final String getNgEndTime() {
        // Compared with "00:00" in the same way as the start time, and null also counts as
        // default.
        return ngEndTime;
    }

    /**
     * 通知禁止時間帯の終了時刻を設定
     *
     * @param ngEndTime 通知禁止時間帯の終了時刻
     */
    public final void setNgEndTime(String ngEndTime) {
        this.ngEndTime = ngEndTime;
    }

    /**
     * ユーザーへの通知送信間隔を取得
     */
    public final int getUserPushIntervalTime() {
        return userPushIntervalTime;
    }

    /**
     * ユーザーへの通知送信間隔を設定
     *
     * @param userPushIntervalTime ユーザーへの通知送信間隔
     */
    public final void setUserPushIntervalTime(int userPushIntervalTime) {
        this.userPushIntervalTime = userPushIntervalTime;
    }

    /**
     * 通知送信上限数を取得
     */
    public final int getPushLimit() {
        return pushLimit;
    }

    /**
     * 通知送信上限数を設定
     *
     * @param pushLimit 通知送信上限数
     */
    public final void setPushLimit(int pushLimit) {
        this.pushLimit = pushLimit;
    }

    /**
     * 通知同士の送信間隔を取得
     */
    public final int getPushIntervalTime() {
        return pushIntervalTime;
    }

    /**
     * 通知同士の送信間隔を設定
     *
     * @param pushIntervalTime 通知同士の送信間隔
     */
    public final void setPushIntervalTime(int pushIntervalTime) {
        this.pushIntervalTime = pushIntervalTime;
    }

    /**
     * 1日の通知実行数を取得
     */
    public final int getDailyNoticeCount() {
        return dailyNoticeCount;
    }

    /**
     * 1日の通知実行数を設定
     *
     * @param dailyNoticeCount 1日の通知実行数
     */
    public final void setDailyNoticeCount(int dailyNoticeCount) {
        // Neither saved nor loaded by FrequencyConfigStore and not read by FrequencyChecker, so it
        // lives only as long as this object.
        this.dailyNoticeCount = dailyNoticeCount;
    }

    /**
     * 設定取得日を取得
     */
    public final Date getConfigUpdateDay() {
        // Null when built by the store's defaults or when the saved text failed to parse.
        return configUpdateDay;
    }

    /**
     * 設定取得日を設定
     *
     * @param configUpdateDay 前回設定の取得日
     */
    public final void setConfigUpdateDay(Date configUpdateDay) {
        this.configUpdateDay = configUpdateDay;
    }

    /**
     * 無効日を取得
     */
    public final HashMap<String, String> getExcludedDates() {
        // Returns the stored map itself, so changes by the caller affect this config.
        // FrequencyChecker reads only its values, as yyyy-MM-dd dates.
        return excludedDates;
    }

    /**
     * 無効日を設定
     *
     * @param excludedDates 無効日一覧
     */
    public final void setExcludedDates(HashMap<String, String> excludedDates) {
        // Keeps the reference given, without copying. This field is not persisted by
        // FrequencyConfigStore.
        this.excludedDates = excludedDates;
    }

}
