package jp.evvetro.android;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.prefs.UserSegmentReader;
import jp.evvetro.android.obfuscated.sdkcontrol.SdkSettings;
import jp.evvetro.android.obfuscated.settings.ScanController;

/**
 * Static setters that persist SDK settings through SettingsStore; most pass values through without
 * range checks.
 */
public final class PPSettingsManager {

    /**
     * 一日ごとのエラー送信上限回数を設定します。
     * @param context コンテキスト
     * @param errorLimitCount エラー送信上限
     */
    public static void setNoticeErrorLimitCountPerDay(final Context context, final int errorLimitCount) {
        SettingsStore.setErrorLimitCount(context, errorLimitCount);
    }

    /**
     * エラー送信のインターバルを設定します。
     * @param context コンテキスト
     * @param errorIntervalTime エラーインターバル時間
     */
    public static void setNoticeErrorIntervalTime(final Context context, final int errorIntervalTime) {
        SettingsStore.setErrorIntervalTime(context, errorIntervalTime);
    }

    /**
     * Beaconの存在ログの生成間隔を設定します。
     * @param context コンテキスト
     * @param createIntervalTime ログ生成間隔
     */
    public static void setCreateLogBeaconSighting(final Context context, final int createIntervalTime) {
        SettingsStore.setCreateVisit(context, createIntervalTime);
    }

    /**
     * Beaconの開始ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogBeaconStart(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendBeaconStart(context, sendIntervalTime);
    }

    /**
     * Beaconの到着ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogBeaconArrive(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendArrive(context, sendIntervalTime);
    }

    /**
     * Beaconの存在ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogBeaconSighting(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendVisit(context, sendIntervalTime);
    }

    /**
     * Beaconの離脱ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogBeaconDepart(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendDepart(context, sendIntervalTime);
    }

    /**
     * Wi-Fiの存在ログの生成間隔を設定します。
     * @param context コンテキスト
     * @param createIntervalTime ログ生成間隔
     */
    public static void setCreateLogWifiSighting(final Context context, final int createIntervalTime) {
        SettingsStore.setCreateWifiVisit(context, createIntervalTime);
    }

    /**
     * Wi-Fiの開始ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogWifiStart(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendWifiStart(context, sendIntervalTime);
    }

    /**
     * Wi-Fiの到着ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogWifiArrive(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendWifiArrive(context, sendIntervalTime);
    }

    /**
     * Wi-Fiの存在ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogWifiSighting(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendWifiVisit(context, sendIntervalTime);
    }

    /**
     * Wi-Fiの離脱ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogWifiDepart(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendWifiDepart(context, sendIntervalTime);
    }

    /**
     * インプレッションログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogImp(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendImp(context, sendIntervalTime);
    }

    /**
     * クリックログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogClick(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendClick(context, sendIntervalTime);
    }

    /**
     * 到着ログを出すRSSI閾値を設定します。
     * @param context コンテキスト
     * @param arriveRSSIThreshold RSSI閾値
     */
    public static void setArriveRSSIThreshold(final Context context, final int arriveRSSIThreshold) {
        SettingsStore.setArriveRssi(context, arriveRSSIThreshold);
    }

    /**
     * 離脱ログを出すRSSI閾値を設定します。
     * @param context コンテキスト
     * @param departRSSIThreshold RSSI閾値
     */
    public static void setDepartRSSIThreshold(final Context context, final int departRSSIThreshold) {
        SettingsStore.setDepartRssi(context, departRSSIThreshold);
    }

    /**
     * Beaconスキャンの実行時間を設定します。
     * @param context コンテキスト
     * @param executionTime スキャン実行時間
     */
    public static void setBeaconDetectExecutionTime(final Context context, final int executionTime) {
        SettingsStore.setExecutionTime(context, executionTime);
    }

    /**
     * Beaconスキャン後に次のスキャンを実行するまでの間隔を設定します。
     * @param context コンテキスト
     * @param intervalTime スキャン間隔
     */
    public static void setBeaconDetectIntervalTime(final Context context, final int intervalTime) {
        SettingsStore.setIntervalTime(context, intervalTime);
    }

    /**
     * 離脱判定時間を設定します。
     * @param context コンテキスト
     * @param decisionTime 離脱判定時間
     */
    public static void setBeaconDepartDecision(final Context context, final int decisionTime) {
        SettingsStore.setDecisionTime(context, decisionTime);
    }

    /**
     * 通知の設定をします。<br>
     * @param context コンテキスト
     * @param isActive trueなら通知可能、falseなら通知は不可
     */
    public static void setIsActiveNotification(final Context context, final boolean isActive) {
        // Besides storing the flag, a changed value makes GCM register again unless GCM is disused.
        SdkSettings.setActiveNotification(context, isActive);
    }

    /**
     * wifiのLowスキャン間隔を設定します。
     * @param context コンテキスト
     * @param interval スキャン間隔(秒)。1〜3600の範囲外は無視されます。
     */
    public static void setWifiLowScanInterval(final Context context, final int interval) {
        // Accepts 1..3600; a null context or out-of-range value is silently ignored. The value is
        // stored, then the running scanner is updated.
        if (context != null && interval > 0 && 3600 >= interval) {
            SettingsStore.setWifiLowScanInterval(context, interval);
            ScanController.getInstance().setLowScanInterval(context, interval);
        }
    }

    /**
     * wifiのHighスキャン間隔を設定します。
     * @param context コンテキスト
     * @param interval スキャン間隔(秒)。10〜3600の範囲外は無視されます。
     */
    public static void setWifiHighScanInterval(final Context context, final int interval) {
        // Accepts 10..3600 (lower bound higher than the low-scan interval); out-of-range values
        // are silently ignored.
        if (context != null && 10 <= interval && 3600 >= interval) {
            SettingsStore.setWifiHighScanInterval(context, interval);
            ScanController.getInstance().setHighScanInterval(context, interval);
        }
    }

    /**
     * wifiの訪問ログを生成しないフラグを設定します
     * @param context コンテキスト
     * @param wifiNoCreateVisitLogFlag true: 生成しない
     */
    public static void setWifiNoCreateVisitLogFlag(final Context context, final boolean wifiNoCreateVisitLogFlag) {
        // Stored first so the setting survives a restart, then pushed to the running scan
        // controller.
        SettingsStore.setWifiNoCreateVisitLog(context, wifiNoCreateVisitLogFlag);
        ScanController.getInstance().setNoCreateVisitLog(context, wifiNoCreateVisitLogFlag);
    }

    /**
     * wifiの検知ログを生成するフラグを設定します
     * @param context コンテキスト
     * @param wifiCreateDetectLogFlag true: 生成する
     */
    public static void setWifiCreateDetectLogFlag(final Context context, final boolean wifiCreateDetectLogFlag) {
        // Stored and pushed to the running scanner, as with the visit-log flag.
        SettingsStore.setWifiCreateSendDetectLog(context, wifiCreateDetectLogFlag);
        ScanController.getInstance().setCreateSendDetectLog(context, wifiCreateDetectLogFlag);
    }

    /**
     * Pushバナーに表示する小アイコンを設定<br>
     * @param context コンテキスト
     * @param smallIcon アイコン ID
     */
    public static void setNotificationSmallIcon(final Context context, final int smallIcon) {
        SettingsStore.setNotificationSmallIcon(context, smallIcon);
    }

    /**
     * Pushバナーに表示する大アイコンを設定
     * @param context コンテキスト
     * @param largeIcon アイコン ID
     */
    public static void setNotificationLargeIcon(final Context context, final int largeIcon) {
        SettingsStore.setNotificationLargeIcon(context, largeIcon);
    }

    /**
     * GeoareaのStartログを送出するまでの時間を設定します
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogGeoAreaStart(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendGeoAreaStart(context, sendIntervalTime);
    }

    /**
     * Geoareaの滞在ログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogGeoAreaAt(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendGeoAt(context, sendIntervalTime);
    }

    /**
     * Geoareaの離脱ログを送出するまでの時間を設定します
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogGeoAreaLeft(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendGeoLeft(context, sendIntervalTime);
    }

    /**
     * エラーログを送出するまでの時間を設定します。
     * @param context コンテキスト
     * @param sendIntervalTime 送信ログセット送出単位
     */
    public static void setSendLogError(final Context context, final int sendIntervalTime) {
        SettingsStore.setSendError(context, sendIntervalTime);
    }

    /**
     * カスタムIDの設定を行います。<br>
     * @param context コンテキスト
     * @param customId カスタムID。null可。最大160字まで。
     * @throws IllegalArgumentException contextがnull、またはcustomIdが160字を超える場合
     */
    public static void setCustomId(final Context context, final String customId) throws IllegalArgumentException {
        // Null customId is allowed and stored as is; exactly 160 characters passes, 161 throws.
        if (context == null) throw new IllegalArgumentException("Context is null.");
        if (customId == null || customId.length() <= 160) {
            SettingsStore.setCustomId(context, customId);
        } else {
            throw new IllegalArgumentException("CustomId is longer than 160.");
        }
    }

    /**
     * セットしたカスタムIDを取得します。<br>
     * @param context コンテキスト
     * @return カスタムID
     */
    public static String getCustomId(final Context context) {
        return SettingsStore.getCustomId(context);
    }

    /**
     * アプリ値を設定します。<br>
     * @param context コンテキスト
     * @param value 値
     * @throws IllegalArgumentException 引数が不正な場合
     */
    public static void setAppValue(final Context context, final String value) throws IllegalArgumentException {
        SdkSettings.setUserId(context, value);
    }

    /**
     * アプリ値を取得します。<br>
     * @param context コンテキスト
     * @return 値
     */
    public static String getAppValue(final Context context) {
        return SettingsStore.getAppValue(context);
    }

    /**
     * ユーザセグメントより、keyを指定してユーザデータを取得します。<br>
     * @param context コンテキスト
     * @param key キー
     * @return ユーザデータ文字列
     */
    public static String getUserDataWithKey(final Context context, final String key) {
        // Reads directly from the "pp_user_segments" preferences file.
        return PrefsHelper.getString(context, "pp_user_segments", key);
    }

    /**
     * ユーザセグメント全てを取得します。<br>
     * @param context コンテキスト
     * @return ユーザセグメントマップ
     */
    public static HashMap<String, String> getUserDataHash(final Context context) {
        return UserSegmentReader.getUserSegments(context);
    }

    /**
     * ユーザデータを設定します。<br>
     * @param context コンテキスト
     * @param key キー
     * @param value 値
     * @throws IllegalArgumentException 引数が不正な場合
     */
    public static void setUserDataWithKey(final Context context, final String key, final String value) throws IllegalArgumentException {
        SdkSettings.setUserSegment(context, key, value);
    }

    /**
     * ユーザデータを削除します。<br>
     * @param context コンテキスト
     */
    public static void clearUserData(final Context context) {
        SdkSettings.clearUserSegments(context);
    }

    /**
     * エリアログに詳細ロケーションパラメータを付与するかを設定します。
     * @param context コンテキスト
     * @param isAddDetailLocParamToAreaLog 加えるかどうか
     */
    public static void setFlagForAddDetailLocParamToAreaLog(final Context context, final boolean isAddDetailLocParamToAreaLog) {
        // Stored for later sessions and applied at once to the current logger.
        SettingsStore.setDetailLocValue(context, isAddDetailLocParamToAreaLog);
        PPLogger.getLogger(context).setFlagForAddDetailLocParamToAreaLog(isAddDetailLocParamToAreaLog);
    }

    /**
     * エリア更新フラグを設定します。
     * @param context コンテキスト
     * @param isAreaUpdate 変更フラグ
     */
    public static void setAreaUpdate(final Context context, final boolean isAreaUpdate) {
        // Applied to the logger only; nothing is stored here.
        PPLogger.getLogger(context).setAreaUpdate(isAreaUpdate);
    }

}
