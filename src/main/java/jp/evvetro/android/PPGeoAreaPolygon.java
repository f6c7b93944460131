/*
 * Polygon geofence area whose shape is a list of vertex Locations, added to the base ID, name and
 * tags. Parcelling writes the base fields and then the vertex list. The private Parcel constructor
 * reads them back in that same order, and CREATOR uses it for unparcelling.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * ジオフェンス エリア（多角形）です。
 *
 */
public class PPGeoAreaPolygon extends PPGeoArea {
    private final List<Location> apexLocationList;

    private PPGeoAreaPolygon(Parcel in) {
        super(in);
        // The vertices are rebuilt with Location's own CREATOR, which pairs with writeTypedList
        // below. A null list is restored as null.
        apexLocationList = in.createTypedArrayList(Location.CREATOR);
    }

    /**
     * コンストラクタ
     * @param geoAreaID 識別ID
     * @param geoAreaName 管理用のジオフェンス名
     * @param tags 持っているタグのリスト
     * @param apexLocationList ジオフェンスの頂点座標リスト
     */
    public PPGeoAreaPolygon(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, List<Location> apexLocationList) {
        super(geoAreaID, geoAreaName, tags);
        this.apexLocationList = apexLocationList;
    }

    /**
     * ジオフェンスの頂点座標リストを取得します。
     * @return ジオフェンスの頂点座標
     */
    public List<Location> getApexLocationList() {
        return apexLocationList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This comes after the base fields, matching the read order in the Parcel constructor.
        dest.writeTypedList(apexLocationList);
    }

    public static final Parcelable.Creator<PPGeoAreaPolygon> CREATOR = new Parcelable.Creator<PPGeoAreaPolygon>() {
        @Override
        public PPGeoAreaPolygon createFromParcel(Parcel in) {
            return new PPGeoAreaPolygon(in);
        }

        @Override
        public PPGeoAreaPolygon[] newArray(int size) {
            return new PPGeoAreaPolygon[size];
        }
    };
}
