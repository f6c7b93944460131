/*
 * Circular geofence area defined by a center Location and an integer radius in meters, on top of
 * the base ID, name and tags. Parcelling runs the base fields first and then the location and
 * radius. The private Parcel constructor mirrors that order, and CREATOR uses it to rebuild
 * instances.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * ジオフェンス エリア（円）です。
 *
 */
public class PPGeoAreaCircle extends PPGeoArea {
    private final Location geoAreaLocation;
    private final int radius;

    /**
     * This constructor is private, so it can only be reached through CREATOR. super(in) must run
     * first because the base fields sit at the start of the Parcel.
     */
    private PPGeoAreaCircle(Parcel in) {
        super(in);
        // The location is read with Parcel's generic value reader, which matches writeValue below.
        // A null location round-trips as null.
        geoAreaLocation = (Location) in.readValue(Location.class.getClassLoader());
        radius = in.readInt();
    }

    /**
     * コンストラクタ
     *
     * @param geoAreaID 識別ID
     * @param geoAreaName 管理用のジオフェンス名
     * @param tags 持っているタグのリスト
     * @param geoAreaLocation ジオフェンスの中心座標
     * @param radius ジオフェンスの半径【m】
     */
    public PPGeoAreaCircle(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, Location geoAreaLocation,
            int radius) {
        super(geoAreaID, geoAreaName, tags);
        this.geoAreaLocation = geoAreaLocation;
        this.radius = radius;
    }

    /**
     * ジオフェンスの中心座標を取得します。
     * @return 中心座標
     */
    public Location getGeoAreaLocation() {
        return geoAreaLocation;
    }

    /**
     * ジオフェンスの半径を取得します。
     * @return 半径【m】
     */
    public int getRadius() {
        return radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written first, so this order has to match the read order in the
        // Parcel constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeValue(geoAreaLocation);
        dest.writeInt(radius);
    }

    public static final Parcelable.Creator<PPGeoAreaCircle> CREATOR = new Parcelable.Creator<PPGeoAreaCircle>() {
        @Override
        public PPGeoAreaCircle createFromParcel(Parcel in) {
            return new PPGeoAreaCircle(in);
        }

        @Override
        public PPGeoAreaCircle[] newArray(int size) {
            return new PPGeoAreaCircle[size];
        }
    };
}
