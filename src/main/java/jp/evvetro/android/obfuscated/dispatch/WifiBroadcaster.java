/*
 * Turns Wi-Fi and Wi-Fi-tag visit events into broadcasts restricted to the host app's package.
 * Each public method picks an extra key naming the event (arrive, visit or depart) and hands it to
 * one of two private senders. The senders differ only in the intent action, one for plain visits
 * and one for tag visits. Each send is logged just before it goes out.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.util.Logger;

public final class WifiBroadcaster {

    /**
     * For example, this sends action "jp.evvetro.android.WIFI" with the visit stored under the key
     * "ppsdk_action_wifi_arrive".
     */
    public static void notifyWifiArrive(Context context, PPWifiVisit visit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_arrive", visit);
    }

    public static void notifyWifiVisit(Context context, PPWifiVisit visit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_visit", visit);
    }

    public static void notifyWifiDepart(Context context, PPWifiVisit visit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_depart", visit);
    }

    public static void notifyWifiTagArrive(Context context, PPWifiTagVisit tagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_arrive", tagVisit);
    }

    public static void notifyWifiTagVisit(Context context, PPWifiTagVisit tagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_visit", tagVisit);
    }

    public static void notifyWifiTagDepart(Context context, PPWifiTagVisit tagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_depart", tagVisit);
    }

    private static void sendWifiBroadcast(Context context, String action, PPWifiVisit visit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.WIFI");
        intent.putExtra(action, visit);
        intent.setPackage(context.getPackageName());
        // The log call comes before sendBroadcast, so a log entry exists even if the send itself
        // throws.
        Logger.logBroadcast();
        context.sendBroadcast(intent);
    }

    private static void sendWifiTagBroadcast(Context context, String action, PPWifiTagVisit tagVisit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.WIFI_TAG");
        intent.putExtra(action, tagVisit);
        intent.setPackage(context.getPackageName());
        Logger.logBroadcast();
        context.sendBroadcast(intent);
    }
}
