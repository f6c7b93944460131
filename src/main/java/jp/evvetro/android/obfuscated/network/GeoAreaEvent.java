/*
 * Reports a geo-area action. cp_act always carries the given action, and the area id, name, geotag
 * id, session id and dwell are added only when the area id is non-null.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

public final class GeoAreaEvent extends BaseEvent {
    private final String geoId;
    private final String geoName;
    private final String geotagId;
    private final String sessionId;
    private final String dwell;
    private final String action;

    /**
     * Note the parameter order: dwell comes before sessionId, unlike the field order.
     */
    public GeoAreaEvent(Context context,
                        String geoId,
                        String geoName,
                        String geotagId,
                        String dwell,
                        String sessionId,
                        String action
                        ) {
        super(context);

        this.geoId = geoId;
        this.geoName = geoName;
        this.geotagId = geotagId;
        this.action = action;
        this.sessionId = sessionId;
        this.dwell = dwell;

        if (null == geoId) {
            return;
        }
    }

    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_act", action);
        // A null area id drops all five area fields, even if the other values were given.
        if (null != geoId) {
            uriBuilder.appendQueryParameter("cp_geo_id", geoId);
            uriBuilder.appendQueryParameter("cp_geo_name", geoName);
            uriBuilder.appendQueryParameter("cp_geotag_id", geotagId);
            uriBuilder.appendQueryParameter("cp_sessionid", sessionId);
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }
    }

    @Override
    protected final String getType() {
        return "geoarea";
    }
}
