/*
 * Sends a location history entry. The location and point strings pass through unchanged as loc and
 * point, and the action is fixed to history.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import jp.evvetro.android.obfuscated.util.DateUtils;

/**
 * 位置情報送信用のイベントクラスです。
 */
public final class LocationHistoryEvent extends BaseEvent {
    private String location;
    private String point;

    public LocationHistoryEvent(Context context, String location, String point) {
        super(context);
        this.location = location;
        this.point = point;
    }

    /**
     * <p>
     * パラメータリストを作成します。
     * </p>
     */
    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_act", "history");
        uriBuilder.appendQueryParameter("loc", location);
        // The time zone offset is read when getUrl first runs, while the common cp_time and
        // cp_date were taken at construction.
        uriBuilder.appendQueryParameter("tz", DateUtils.timezoneOffset());
        uriBuilder.appendQueryParameter("point", point);
    }

    @Override
    protected final String getType() {
        return "location";
    }
}
