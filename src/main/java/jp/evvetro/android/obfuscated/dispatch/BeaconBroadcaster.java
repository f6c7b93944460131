/*
 * Turns beacon and beacon-tag visit events into broadcasts that are delivered only within the host
 * app's own package. Each public method chooses an extra key naming the event (arrive, visit or
 * depart) and passes it to one of two private senders. One sender handles plain beacon visits and
 * the other handles tag visits, and they differ only in the intent action. Within each sender the
 * three events share one action string, so only the extra key tells them apart.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

public final class BeaconBroadcaster {

    /**
     * For example, this sends action "jp.evvetro.android.BEACON" with the visit stored under the
     * key "ppsdk_action_beacon_arrive".
     */
    public static void notifyBeaconArrive(Context context, PPiBeaconVisit visit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_arrive", visit);
    }

    public static void notifyBeaconVisit(Context context, PPiBeaconVisit visit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_visit", visit);
    }

    public static void notifyBeaconDepart(Context context, PPiBeaconVisit visit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_depart", visit);
    }

    public static void notifyBeaconTagArrive(Context context, PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_arrive", tagVisit);
    }

    public static void notifyBeaconTagVisit(Context context, PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_visit", tagVisit);
    }

    public static void notifyBeaconTagDepart(Context context, PPiBeaconTagVisit tagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_depart", tagVisit);
    }

    private static void sendBeaconBroadcast(Context context, String action, PPiBeaconVisit visit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.BEACON");
        intent.putExtra(action, visit);
        // Setting the package limits delivery to receivers in this app; without it, any app
        // registered for the action could receive the visit.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void sendBeaconTagBroadcast(Context context, String action, PPiBeaconTagVisit tagVisit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.BEACON_TAG");
        intent.putExtra(action, tagVisit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
