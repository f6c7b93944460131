/*
 * Keeps GPS totals for the position-sharing link in the "pp_cooperation_data" file: a request
 * count, an obtained count and a date string, each read and written through the base wrapper.
 * Writers call commit, so each value is written synchronously before the method returns. The
 * methods return void, so the commit's success flag does not reach the caller.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * ProfilePassport連携で行ったGPS測位依頼回数と測位回数を保存しておくPreferences
 *
 */
public class PPLoggerCooperationPreferences extends PPLoggerSharedPreferences{

    /**
     * 設定値保持ファイル名
     */
    private static final String PP_COOPERATION_PREF_NAME = "pp_cooperation_data";
    /**
     * キー:GPS測位依頼回数の総計
     */
    private static final String PP_KEY_GPS_REQUEST_COUNT = "pp_gps_request_count";
    /**
     * キー:GPS測位回数の総計
     */
    private static final String PP_KEY_GPS_GET_COUNT = "pp_gps_get_count";
    /**
     * キー:位置情報連携を行った日時
     */
    private static final String PP_KEY_GPS_COOPERATION_DATE = "pp_gps_cooperation_date";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerCooperationPreferences(Context context) {
        super(context, PP_COOPERATION_PREF_NAME);
    }

    /**
     * Stores the value as given and replaces the earlier total. A caller that wants to add must
     * first read getGpsRequestCount and then pass the sum.
     */
    public void commitGpsRequestCount(int gpsRequestCnt) throws Exception {
        commitPutInt(PP_KEY_GPS_REQUEST_COUNT, gpsRequestCnt);
    }

    public int getGpsRequestCount() throws Exception {
        return getInt(PP_KEY_GPS_REQUEST_COUNT, 0);
    }

    public void commitGpsGetCount(int gpsGetCnt) throws Exception {
        commitPutInt(PP_KEY_GPS_GET_COUNT, gpsGetCnt);
    }

    public int getGpsGetCount() throws Exception {
        return getInt(PP_KEY_GPS_GET_COUNT, 0);
    }

    public void commitGpsCooperationRequestDate(String gpsCooperationRequestDate) throws Exception {
        commitPutString(PP_KEY_GPS_COOPERATION_DATE, gpsCooperationRequestDate);
    }

    public String getGpsCooperationRequestDate() throws Exception {
        return getString(PP_KEY_GPS_COOPERATION_DATE);
    }

    /**
     * Zeroes both counters with two separate commits and leaves the stored date as it is.
     */
    public void clearAllCount() throws Exception {
        commitPutInt(PP_KEY_GPS_REQUEST_COUNT, 0);
        commitPutInt(PP_KEY_GPS_GET_COUNT, 0);
    }
}
