/*
 * Routes SDK broadcasts to per-event hooks: the intent's action picks the event family (beacon,
 * beacon tag, Wi-Fi, Wi-Fi tag, geo area, error cause), then the first extra key found within that
 * family picks the hook, which receives the extra's value cast to that family's model class.
 * Nothing is stored between calls, so each broadcast is handled on its own. A subclass is
 * registered for the actions it wants and overrides only the hooks it uses.
 */
package jp.evvetro.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * Base receiver of the host listeners. Each SDK broadcast carries one extra whose key names the
 * event, and onReceive hands its value to the matching hook. Every hook does nothing by default,
 * so a listener only implements the hooks of its own kind.
 */
public abstract class PPSdkApiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a missing action ends the call with no hook run. An action that matches
        // no branch below is dropped the same way.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if ("jp.evvetro.android.BEACON".equals(action)) {
            // Keys are tried in the order arrive, visit, depart, and only the first present one is
            // delivered, so an intent holding both an arrive and a depart extra reaches only
            // onBeaconArrive. The "visit" key feeds the sighting hook.
            if (intent.hasExtra("ppsdk_action_beacon_arrive")) {
                // hasExtra is true even for a key mapped to null, so a hook can receive a null
                // value and must allow for it.
                onBeaconArrive(context, (PPiBeaconVisit) intent.getSerializableExtra("ppsdk_action_beacon_arrive"));
            } else if (intent.hasExtra("ppsdk_action_beacon_visit")) {
                onBeaconSighting(context, (PPiBeaconVisit) intent.getSerializableExtra("ppsdk_action_beacon_visit"));
            } else if (intent.hasExtra("ppsdk_action_beacon_depart")) {
                onBeaconDepart(context, (PPiBeaconVisit) intent.getSerializableExtra("ppsdk_action_beacon_depart"));
            }
        } else if ("jp.evvetro.android.BEACON_TAG".equals(action)) {
            // Tag events follow the same arrive, visit, depart order as plain beacon events, with
            // their own keys under a separate action.
            if (intent.hasExtra("ppsdk_action_beacon_tag_arrive")) {
                onBeaconTagArrive(context, (PPiBeaconTagVisit) intent.getSerializableExtra("ppsdk_action_beacon_tag_arrive"));
            } else if (intent.hasExtra("ppsdk_action_beacon_tag_visit")) {
                onBeaconTagSighting(context, (PPiBeaconTagVisit) intent.getSerializableExtra("ppsdk_action_beacon_tag_visit"));
            } else if (intent.hasExtra("ppsdk_action_beacon_tag_depart")) {
                onBeaconTagDepart(context, (PPiBeaconTagVisit) intent.getSerializableExtra("ppsdk_action_beacon_tag_depart"));
            }
        } else if ("jp.evvetro.android.WIFI".equals(action)) {
            // Wi-Fi events use the same arrive, visit, depart pattern, reading PPWifiVisit values.
            if (intent.hasExtra("ppsdk_action_wifi_arrive")) {
                onWifiArrive(context, (PPWifiVisit) intent.getSerializableExtra("ppsdk_action_wifi_arrive"));
            } else if (intent.hasExtra("ppsdk_action_wifi_visit")) {
                onWifiSighting(context, (PPWifiVisit) intent.getSerializableExtra("ppsdk_action_wifi_visit"));
            } else if (intent.hasExtra("ppsdk_action_wifi_depart")) {
                onWifiDepart(context, (PPWifiVisit) intent.getSerializableExtra("ppsdk_action_wifi_depart"));
            }
        } else if ("jp.evvetro.android.WIFI_TAG".equals(action)) {
            if (intent.hasExtra("ppsdk_action_wifi_tag_arrive")) {
                onWifiTagArrive(context, (PPWifiTagVisit) intent.getSerializableExtra("ppsdk_action_wifi_tag_arrive"));
            } else if (intent.hasExtra("ppsdk_action_wifi_tag_visit")) {
                onWifiTagSighting(context, (PPWifiTagVisit) intent.getSerializableExtra("ppsdk_action_wifi_tag_visit"));
            } else if (intent.hasExtra("ppsdk_action_wifi_tag_depart")) {
                onWifiTagDepart(context, (PPWifiTagVisit) intent.getSerializableExtra("ppsdk_action_wifi_tag_depart"));
            }
        } else if ("jp.evvetro.android.GEOAREA".equals(action)) {
            // Geo-area results are read with getParcelableExtra, not getSerializableExtra as every
            // other event is, so the sender must put them as Parcelable. There is only an at and a
            // left key, with no sighting.
            if (intent.hasExtra("ppsdk_action_geo_area_at")) {
                onGeoAreaAt(context, (PPGeoAreaResult) intent.getParcelableExtra("ppsdk_action_geo_area_at"));
            } else if (intent.hasExtra("ppsdk_action_geo_area_left")) {
                onGeoAreaLeft(context, (PPGeoAreaResult) intent.getParcelableExtra("ppsdk_action_geo_area_left"));
            }
        } else if (PPErrorCause.PPSDK_ACTION_ERROR_CAUSE.equals(action)) {
            if (intent.hasExtra(PPErrorCause.PPSDK_ACTION_KEY_ERROR_CAUSE)) {
                onErrorCause(context, (PPErrorCause) intent.getSerializableExtra(PPErrorCause.PPSDK_ACTION_KEY_ERROR_CAUSE));
            }
        }
    }

    /**
     * Each hook below has an empty body, so an event whose hook is not overridden is consumed with
     * no effect.
     */
    public void onBeaconArrive(Context context, PPiBeaconVisit iBeaconEnterData) {
    }

    public void onBeaconSighting(Context context, PPiBeaconVisit iBeaconSightingData) {
    }

    public void onBeaconDepart(Context context, PPiBeaconVisit iBeaconExitData) {
    }

    public void onBeaconTagArrive(Context context, PPiBeaconTagVisit iBeaconTagEnterData) {
    }

    public void onBeaconTagSighting(Context context, PPiBeaconTagVisit iBeaconTagSightingData) {
    }

    public void onBeaconTagDepart(Context context, PPiBeaconTagVisit iBeaconTagExitData) {
    }

    public void onWifiArrive(final Context context, final PPWifiVisit ppWifiVisit) {
    }

    public void onWifiSighting(final Context context, final PPWifiVisit ppWifiVisit) {
    }

    public void onWifiDepart(final Context context, final PPWifiVisit ppWifiVisit) {
    }

    public void onWifiTagArrive(final Context context, final PPWifiTagVisit ppWifiTagVisit) {
    }

    public void onWifiTagSighting(final Context context, final PPWifiTagVisit ppWifiTagVisit) {
    }

    public void onWifiTagDepart(final Context context, final PPWifiTagVisit ppWifiTagVisit) {
    }

    /**
     * Called for the "ppsdk_action_geo_area_at" extra. Its sibling onGeoAreaLeft handles the left
     * key.
     */
    public void onGeoAreaAt(Context context, PPGeoAreaResult ppGeoAreaResult) {
    }

    public void onGeoAreaLeft(Context context, PPGeoAreaResult ppGeoAreaResult) {
    }

    /**
     * Reached only for the error-cause action when its key is present.
     */
    public void onErrorCause(Context context, PPErrorCause ppErrorCause) {
    }
}
