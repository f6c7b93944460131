/*
 * Reads four start-permission flags from the "pp_permission_data" preference file: service,
 * beacon, geo-area and WiFi. Every getter defaults to false, so an absent key or a file that could
 * not be opened reads as not started. Nothing in this class writes these keys.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * ProfilePassportの起動許可状態を保存するためのプリファレンス
 *
 */
public class PPLoggerPPPermissionDataPreferences extends PPLoggerSharedPreferences {

    /**
     * 設定値保持ファイル名
     */
    private static final String PP_PERMISSION_PREF_NAME = "pp_permission_data";
    /**
     * キー:ProfilePassportの起動許可フラグ
     */
    private static final String PP_SERVICE_START_FLAG = "pp_service_start_flag";
    /**
     * キー:Beaconの起動許可フラグ
     */
    private static final String PP_BEACON_START_FLAG = "pp_beacon_start_flag";
    /**
     * キー:GeoAreaの起動許可フラグ
     */
    private static final String PP_GEOAREA_START_FLAG = "pp_geoarea_start_flag";
    /**
     * キー:WiFiの起動許可フラグ
     */
    private static final String PP_WIFI_START_FLAG = "pp_wifi_start_flag";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerPPPermissionDataPreferences(Context context) {
        super(context, PP_PERMISSION_PREF_NAME);
    }

    /**
     * Reads only the service flag. The beacon, geo-area and WiFi getters read their own keys and
     * do not consult this one.
     */
    public boolean isPPSDKStarted() throws Exception {
        return getBoolean(PP_SERVICE_START_FLAG, false);
    }

    public boolean isBeaconStarted() throws Exception {
        return getBoolean(PP_BEACON_START_FLAG, false);
    }

    public boolean isGeoAreaStarted() throws Exception {
        return getBoolean(PP_GEOAREA_START_FLAG, false);
    }

    public boolean isWiFiStarted() throws Exception {
        return getBoolean(PP_WIFI_START_FLAG, false);
    }
}
