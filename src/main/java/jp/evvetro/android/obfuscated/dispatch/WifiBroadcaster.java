package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Wi-Fi events are broadcast within the app's package, with the extra key naming the event kind.
 */
public final class WifiBroadcaster {

    public static void notifyWifiArrive(Context context, PPWifiVisit pPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_arrive", pPWifiVisit);
    }

    public static void notifyWifiVisit(Context context, PPWifiVisit pPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_visit", pPWifiVisit);
    }

    public static void notifyWifiDepart(Context context, PPWifiVisit pPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_depart", pPWifiVisit);
    }

    public static void notifyWifiTagArrive(Context context, PPWifiTagVisit pPWifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_arrive", pPWifiTagVisit);
    }

    public static void notifyWifiTagVisit(Context context, PPWifiTagVisit pPWifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_visit", pPWifiTagVisit);
    }

    public static void notifyWifiTagDepart(Context context, PPWifiTagVisit pPWifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_depart", pPWifiTagVisit);
    }

    private static void sendWifiBroadcast(Context context, String action, PPWifiVisit pPWifiVisit) {
        Intent intent = new Intent();
        // All Wi-Fi events share one action, and receivers tell them apart by the extra key.
        intent.setAction("jp.evvetro.android.WIFI");
        intent.putExtra(action, pPWifiVisit);
        intent.setPackage(context.getPackageName());
        Logger.logBroadcast();
        context.sendBroadcast(intent);
    }

    private static void sendWifiTagBroadcast(Context context, String action, PPWifiTagVisit pPWifiTagVisit) {
        Intent intent = new Intent();
        // Tag events use their own action, separate from the plain Wi-Fi action.
        intent.setAction("jp.evvetro.android.WIFI_TAG");
        intent.putExtra(action, pPWifiTagVisit);
        intent.setPackage(context.getPackageName());
        Logger.logBroadcast();
        context.sendBroadcast(intent);
    }
}
