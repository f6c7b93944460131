/*
 * Base for geofence areas that holds an ID, a name and a tag list, and writes them to a Parcel.
 * Subclasses add their shape data after these base fields.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * ジオフェンスエリアの基底クラスです。
 *
 */
public abstract class PPGeoArea implements Parcelable, PPElementInf {

    private final String geoAreaID;
    private final String geoAreaName;
    private final List<PPGeoAreaTag> tags;

    public PPGeoArea(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags) {
        this.geoAreaID = geoAreaID;
        this.tags = tags;
        this.geoAreaName = geoAreaName;
    }

    /**
     * This reads ID, tags and then name, the same order writeToParcel uses. A null tag list
     * written by writeTypedList comes back as null.
     */
    protected PPGeoArea(Parcel in) {
        geoAreaID = in.readString();
        tags = in.createTypedArrayList(PPGeoAreaTag.CREATOR);
        geoAreaName = in.readString();
    }

    /**
     * ジオフェンスの識別IDを取得します。
     * @return 識別ID
     */
    public String getGeoAreaID() {
        return geoAreaID;
    }

    /**
     * 管理用のジオフェンス名を取得します。
     * @return ジオフェンス名
     */
    public String getGeoAreaName() {
        return geoAreaName;
    }

    /**
     * エリアが持っているタグのリストを取得します。
     * @return エリアが持っているタグのリスト。
     */
    public List<PPGeoAreaTag> getTags() {
        return tags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoAreaID);
        dest.writeTypedList(tags);
        dest.writeString(geoAreaName);
    }

    @Override
    public String getId() {
        return getGeoAreaID();
    }

    @Override
    public String getKind() {
        // Each area reports the same fixed kind, whatever its shape.
        return "geoarea";
    }
}
