/*
 * Defines the broadcast receivers the example host registers for the SDK's beacon, Wi-Fi, geo-area
 * and error-cause actions. Each overrides its SDK listener base class's callbacks and prints one
 * line naming the callback and an identifier of what was seen. print is the output path for every
 * part of the example; its [host] prefix sets host lines apart on the console. The receivers keep
 * no state between callbacks.
 */
package jp.evvetro.android.example;

import android.content.Context;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPErrorCauseListener;
import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * The listener receivers that the example host app declares for the SDK's broadcasts. Each prints
 * what the SDK hands it.
 */
public final class HostListeners {

    private HostListeners() {
    }

    static void print(String what) {
        // Writes to standard output with the [host] prefix, one line per call.
        System.out.println("[host] " + what);
    }

    /**
     * Beacon callbacks come in two sets: beacon visits, printed by beacon ID, and beacon tag
     * visits, printed by tag ID.
     */
    public static class BeaconListener extends PPBeaconListener {
        @Override
        public void onBeaconArrive(Context context, PPiBeaconVisit visit) {
            print("onBeaconArrive " + visit.getPPiBeacon().getBeaconID());
        }

        @Override
        public void onBeaconSighting(Context context, PPiBeaconVisit visit) {
            print("onBeaconSighting " + visit.getPPiBeacon().getBeaconID());
        }

        @Override
        public void onBeaconDepart(Context context, PPiBeaconVisit visit) {
            // Only the depart callback adds the visit's dwell time.
            print("onBeaconDepart " + visit.getPPiBeacon().getBeaconID() + " dwell " + visit.getDwellTime());
        }

        /**
         * The tag callbacks take a tag visit, and the tag ID printed comes from getPPiBeaconTag.
         */
        @Override
        public void onBeaconTagArrive(Context context, PPiBeaconTagVisit visit) {
            print("onBeaconTagArrive " + visit.getPPiBeaconTag().getTagId());
        }

        @Override
        public void onBeaconTagSighting(Context context, PPiBeaconTagVisit visit) {
            print("onBeaconTagSighting " + visit.getPPiBeaconTag().getTagId());
        }

        @Override
        public void onBeaconTagDepart(Context context, PPiBeaconTagVisit visit) {
            print("onBeaconTagDepart " + visit.getPPiBeaconTag().getTagId());
        }
    }

    /**
     * Wi-Fi visits print the access point's BSSID; Wi-Fi tag visits print the tag ID.
     */
    public static class WifiListener extends PPWifiListener {
        @Override
        public void onWifiArrive(Context context, PPWifiVisit visit) {
            print("onWifiArrive " + visit.getPPWifi().getBssid());
        }

        @Override
        public void onWifiSighting(Context context, PPWifiVisit visit) {
            print("onWifiSighting " + visit.getPPWifi().getBssid());
        }

        @Override
        public void onWifiDepart(Context context, PPWifiVisit visit) {
            print("onWifiDepart " + visit.getPPWifi().getBssid());
        }

        @Override
        public void onWifiTagArrive(Context context, PPWifiTagVisit visit) {
            print("onWifiTagArrive " + visit.getPPWifiTag().getTagId());
        }

        @Override
        public void onWifiTagSighting(Context context, PPWifiTagVisit visit) {
            print("onWifiTagSighting " + visit.getPPWifiTag().getTagId());
        }

        @Override
        public void onWifiTagDepart(Context context, PPWifiTagVisit visit) {
            print("onWifiTagDepart " + visit.getPPWifiTag().getTagId());
        }
    }

    /**
     * Both geo callbacks print the same description built by area, so entering and leaving an area
     * give matching text.
     */
    public static class GeoAreaListener extends PPGeoAreaListener {
        @Override
        public void onGeoAreaAt(Context context, PPGeoAreaResult result) {
            print("onGeoAreaAt " + area(result));
        }

        @Override
        public void onGeoAreaLeft(Context context, PPGeoAreaResult result) {
            print("onGeoAreaLeft " + area(result));
        }

        static String area(PPGeoAreaResult result) {
            // ID, then name, then " tag <id>" for each tag; e.g. area A1 named Lobby with tags 3
            // and 4 gives "A1 Lobby tag 3 tag 4". With no tags, only the ID and name remain.
            StringBuilder area = new StringBuilder(result.getPpGeoArea().getGeoAreaID() + " " + result.getPpGeoArea().getGeoAreaName());
            result.getPpGeoArea().getTags().forEach(tag -> area.append(" tag ").append(tag.getGeoAreaTagID()));
            return area.toString();
        }
    }

    public static class ErrorCauseListener extends PPErrorCauseListener {
        @Override
        public void onErrorCause(Context context, PPErrorCause cause) {
            // Prints the cause's kind and cause through their string forms, as they are.
            print("onErrorCause " + cause.getKind() + " " + cause.getCause());
        }
    }
}
