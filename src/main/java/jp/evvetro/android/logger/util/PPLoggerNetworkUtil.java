/*
 * Maps the active network connection to an integer code: 0 for none, 1 for mobile and 2 for Wi-Fi.
 * A private enum holds each code, and getNetworkCommunicationStatus returns the code of the enum
 * constant it picks. Any connection whose type is neither Wi-Fi nor mobile is reported as 0, the
 * same as having no network.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PPLoggerNetworkUtil {

    /**
     * 通信状態のUtil
     *
     * @param context コンテキスト
     * @return 通信状態（ネットワーク未接続時：0 / モバイルネットワーク接続時：1 / WIFIネットワーク接続時：2）
     */
    public static int getNetworkCommunicationStatus(final Context context) {

        final ConnectivityManager manager;
        final NetworkInfo info;

        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the check below
        // handles that.
        info = manager.getActiveNetworkInfo();

        // 1.2ネットワーク未接続時の処理
        if (info == null || !info.isConnected()) {

            // No active network, or one that is not yet connected, counts as no network.
            return NetworkState.PP_NO_NETWORK.getNetworkState();

            // 1.1ネットワーク接続済みの場合の処理
        } else {

            // ネットワーク種別がWifiの場合
            if (info.getTypeName().equals("WIFI")) {
                // The type name is compared to "WIFI" case-sensitively, while "mobile" below is
                // compared ignoring case.
                return NetworkState.PP_WIFI_NETWORK.getNetworkState();

                // ネットワーク種別がMobileの場合
            } else if (info.getTypeName().equalsIgnoreCase("mobile")) {

                return NetworkState.PP_MOBILE_NETWORK.getNetworkState();
            }
        }
        // Any other type name falls through to the no-network code 0.
        return NetworkState.PP_NO_NETWORK.getNetworkState();

    }

    /**
     * ネットワークの状態を表す列挙型
     */
    private enum NetworkState {

        /**
         * The number in brackets is the value that getNetworkCommunicationStatus returns for each
         * state.
         */
        PP_NO_NETWORK(0),
        PP_MOBILE_NETWORK(1),
        PP_WIFI_NETWORK(2);

        private final int networkState;

        /**
         * コンストラクタ<br>
         *
         * @param networkState
         * @category コンストラクタ<br>
         */
        NetworkState(final int networkState) {

            // The code is fixed per constant and never changes after construction.
            this.networkState = networkState;
        }

        /**
         * NetworkStateを返す。<br>
         *
         * @return NetworkState
         * @category ネットワーク制御
         */
        private int getNetworkState() {

            return this.networkState;
        }
    }
}
