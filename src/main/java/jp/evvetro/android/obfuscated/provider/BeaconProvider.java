package jp.evvetro.android.obfuscated.provider;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * Implementations decide storage; the boolean results report whether the save or clear succeeded.
 */
public interface BeaconProvider {
    GeoArea getBeacon(Context context, int id);
    boolean saveBeacons(Context context, List<GeoArea> areas);
    boolean isAvailable(Context context);
    List<GeoArea> getNearbyBeacons(Context context, Location location);
    boolean clearBeacons(Context context);
    int getBeaconCount(Context context);
}
