/*
 * Carries one error report as a set of string fields and turns them into an encoded query string.
 * The constructor fixes the type, OS and action values; the caller fills in the rest and then
 * calls buildUrl, which stores the result in the encodedUrl field inherited from ReportBase.
 * buildUrl captures the fields as they are at that moment, so it has to run again after any field
 * changes.
 */
package jp.evvetro.android.obfuscated.model;

import android.net.Uri;

import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.UrlEncoder;

public final class ErrorLog extends ReportBase {
    private static final long serialVersionUID = -9048574354324441759L;

    /** バージョン(クエリパラメータ) */
    public String version;
    /** ランダム文字列(クエリパラメータ) */
    public String random;
    /** OS(クエリパラメータ) */
    public String os;
    /** アプリKEY(クエリパラメータ) */
    public String appKey;
    /** ckp(クエリパラメータ) */
    public String checkpoint;
    /** SDKの識別(クエリパラメータ) */
    public String cpApp;
    /** ログ作成時間(クエリパラメータ) */
    public String cpTime;
    /** ログ作成日付(クエリパラメータ) */
    public String cpDate;
    /** タイプ定数(クエリパラメータ) */
    public String cpType;
    /** TCCMタグ(クエリパラメータ) */
    public String tccm;
    /** アクション(クエリパラメータ) */
    public String cpAction;
    /** 位置情報の許可状態(クエリパラメータ) */
    public String locationPm;
    /** Push通知の許可状態(クエリパラメータ) */
    public String sdkPushPm;
    /** Bluetoothの許可状態(クエリパラメータ) */
    public String bluetoothPm;
    /** Wifiの許可状態(クエリパラメータ) */
    public String wifiPm;
    /** ネットワークの状態(クエリパラメータ) */
    public String networkState;
    /** 起動状態(クエリパラメータ) */
    public String sdkStarted;
    /** Beacon検知状態(クエリパラメータ) */
    public String beaconStarted;
    /** ジオエリア検知状態(クエリパラメータ) */
    public String geoAreaStarted;
    /** Wifi検知状態(クエリパラメータ) */
    public String wifiStarted;
    /** 内部ストレージ容量(クエリパラメータ) */
    public String totalStorageCapacity;
    /** 内部ストレージ空き容量(クエリパラメータ) */
    public String freeStorageCapacity;
    /** SDKログ(クエリパラメータ) */
    public String stackTrace;
    /** エラーコード(クエリパラメータ) */
    public String errorCode;
    /** エラー名(クエリパラメータ) */
    public String errorName;
    /** エラーメッセージ(クエリパラメータ) */
    public String errorMessage;
    /** duplicate_count */
    public int duplicateCount;

    /**
     * These three are the only fields given values on construction; every other string stays null
     * until assigned.
     */
    public ErrorLog() {
        cpType = "error";
        os = "android";
        cpAction = "ppm2_error";
    }
    /**
     * Query URIを作成します。
     */
    public void buildUrl() {
        try {
            // The builder receives only query parameters and no scheme, authority or path, and the
            // parameters keep the order in which they are appended, ver first and duplicate_count
            // last.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("ver", version);
            builder.appendQueryParameter("rnd", random);
            builder.appendQueryParameter("os", os);
            builder.appendQueryParameter("app_key", appKey);
            builder.appendQueryParameter("ckp", checkpoint);
            builder.appendQueryParameter("cp_app", cpApp);
            builder.appendQueryParameter("cp_time", cpTime);
            builder.appendQueryParameter("cp_date", cpDate);
            builder.appendQueryParameter("cp_type", cpType);
            builder.appendQueryParameter("cp_tccm", tccm);
            builder.appendQueryParameter("cp_act", cpAction);
            builder.appendQueryParameter("cp_loc_pm", locationPm);
            builder.appendQueryParameter("cp_sdk_push_pm", sdkPushPm);
            builder.appendQueryParameter("cp_bl_pm", bluetoothPm);
            builder.appendQueryParameter("cp_wf_pm", wifiPm);
            builder.appendQueryParameter("sdk_started", sdkStarted);
            builder.appendQueryParameter("beacon_started", beaconStarted);
            builder.appendQueryParameter("geoarea_started", geoAreaStarted);
            builder.appendQueryParameter("wifi_started", wifiStarted);
            builder.appendQueryParameter("network_state", networkState);
            builder.appendQueryParameter("total_storage_capacity", totalStorageCapacity);
            builder.appendQueryParameter("free_storage_capacity", freeStorageCapacity);
            builder.appendQueryParameter("stack_trace", stackTrace);
            builder.appendQueryParameter("error_code", errorCode);
            builder.appendQueryParameter("error_name", errorName);
            builder.appendQueryParameter("error_message", errorMessage);
            // duplicateCount is the only non-string value and is converted first, e.g. 0 becomes
            // "0", so this parameter always carries a number.
            builder.appendQueryParameter("duplicate_count", String.valueOf(duplicateCount));
            // Encoding is applied to the whole built string; if anything in the block throws,
            // encodedUrl keeps its earlier value, which is null if it was never built.
            encodedUrl = UrlEncoder.encode(builder.build().toString());
        } catch (final Exception e) {
            e.getLocalizedMessage();
            Logger.info();
        }
    }
}
