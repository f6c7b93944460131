package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFiに関するユーティリティ群<br>
 */
public class PPLoggerWiFiUtil {

    /**
     * WiFiの状態を取得する。<br>
     *
     * @return true = 有効化されている false＝無効化されている<br>
     * @category WIFI
     */
    public static boolean isEnableWiFi(final Context context)
            throws Exception {

        /*Wifimanegerインスタンスを取得*/
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        /*戻り値を返す*/
        return wm.isWifiEnabled();

    }
}
