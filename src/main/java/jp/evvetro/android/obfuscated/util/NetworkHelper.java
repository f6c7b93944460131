/*
 * Reports whether the active network is connected and maps its type to a small integer code. Both
 * methods read ConnectivityManager's active network at call time and keep no state.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelper {

    /**
     * The enum is private, so callers only ever see the int codes 0, 1 and 2.
     */
    private enum NetworkType {
        PP_NO_NETWORK(0),
        PP_MOBILE_NETWORK(1),
        PP_WIFI_NETWORK(2);

        private final int code;
        private NetworkType(final int code) {
            this.code = code;
        }
    }

    /**
     * Returns false when there is no active network, or when the active network is not yet
     * connected, for example while it is still connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;

        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null) {
            networkConnected = activeNetworkInfo.isConnected();
        }

        return networkConnected;
    }

    /**
     * For a connected active network, type name "WIFI" gives 2 and "mobile" (in any case, the
     * platform reports "MOBILE") gives 1. Any other type, or no connection, gives 0.
     */
    public static int getNetworkType(final Context context) throws SecurityException {
        int networkType;

        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // "WIFI" is compared case-sensitively, so only that exact type name yields code 2.
            if(activeNetworkInfo.getTypeName().equals("WIFI")) {
                networkType = NetworkType.PP_WIFI_NETWORK.code;
            } else if(activeNetworkInfo.getTypeName().equalsIgnoreCase("mobile")) {
                networkType = NetworkType.PP_MOBILE_NETWORK.code;
            } else {
                networkType = NetworkType.PP_NO_NETWORK.code;
            }
        } else {
            networkType = NetworkType.PP_NO_NETWORK.code;
        }

        return networkType;
    }

}
