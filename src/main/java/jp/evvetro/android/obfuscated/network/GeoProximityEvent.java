/*
 * Reports the geo service start with a fixed proximity value plus the OS version and device model,
 * which are read when getUrl first runs. It takes no data beyond the context.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import jp.evvetro.android.obfuscated.util.DeviceInfo;

public final class GeoProximityEvent extends BaseEvent {

    public GeoProximityEvent(Context context) {
        super(context);
    }

    @Override
    protected final String getType() {
        return "geo_proximity";
    }

    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_proximity", "servicestart_geo");
        uriBuilder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());
        uriBuilder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());
    }
}
