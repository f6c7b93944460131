/*
 * Holds one tag-level proximity record and writes it as query parameters under the
 * ibeacon_tag_proximity type when the base event calls buildParams. Unlike the plain beacon
 * request, it sends a tag id and no signal strength, and its constructor only stores the values.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

public final class IBeaconTagProximityRequest extends BaseEvent {

    private final String tagId;
    private final String sessionId;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximity;

    public IBeaconTagProximityRequest(Context context, String tagId, String sessionId, String start, String update, String dwell, String proximity) {
        super(context);
        this.tagId = tagId;
        this.sessionId = sessionId;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximity = proximity;
    }

    @Override
    protected final String getType() {
        return "ibeacon_tag_proximity";
    }

    @Override
    protected final void buildParams() {

        uriBuilder.appendQueryParameter("cp_proximity", proximity);

        uriBuilder.appendQueryParameter("cp_tag_id", tagId);

        uriBuilder.appendQueryParameter("cp_sessionid", sessionId);

        uriBuilder.appendQueryParameter("cp_start", start);

        uriBuilder.appendQueryParameter("cp_update", update);

        // Dwell is dropped only when it equals "0"; any other value, null included, is appended.
        if (!"0".equals(dwell)) {
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }
    }
}
