package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * Sends beacon events as broadcasts within the app's own package; the extra key carries the event
 * kind (arrive, visit or depart).
 */
public final class BeaconBroadcaster {

    public static void notifyBeaconArrive(Context context, PPiBeaconVisit pPiBeaconVisit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_arrive", pPiBeaconVisit);
    }

    public static void notifyBeaconVisit(Context context, PPiBeaconVisit pPiBeaconVisit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_visit", pPiBeaconVisit);
    }

    public static void notifyBeaconDepart(Context context, PPiBeaconVisit pPiBeaconVisit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_depart", pPiBeaconVisit);
    }

    public static void notifyBeaconTagArrive(Context context, PPiBeaconTagVisit pPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_arrive", pPiBeaconTagVisit);
    }

    public static void notifyBeaconTagVisit(Context context, PPiBeaconTagVisit pPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_visit", pPiBeaconTagVisit);
    }

    public static void notifyBeaconTagDepart(Context context, PPiBeaconTagVisit pPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_depart", pPiBeaconTagVisit);
    }

    private static void sendBeaconBroadcast(Context context, String action, PPiBeaconVisit pPiBeaconVisit) {
        Intent intent = new Intent();
        // All beacon events share one action, so receivers must check which extra key is present
        // to tell the events apart.
        intent.setAction("jp.evvetro.android.BEACON");
        intent.putExtra(action, pPiBeaconVisit);
        // setPackage keeps delivery inside the host app's own package rather than sending it to
        // any receiver.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void sendBeaconTagBroadcast(Context context, String action, PPiBeaconTagVisit pPiBeaconTagVisit) {
        Intent intent = new Intent();
        // Tag events use a separate action from plain beacon events.
        intent.setAction("jp.evvetro.android.BEACON_TAG");
        intent.putExtra(action, pPiBeaconTagVisit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
