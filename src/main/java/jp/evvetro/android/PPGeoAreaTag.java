/*
 * Identifies a geofence tag by ID and name, and can point back to the visit result it belongs to.
 * The public constructor leaves that link null, and it is set later through
 * setParentGeoAreaResult. getElement follows the link to the result's area, so it returns null
 * until a parent is set. Parcelling writes ID, name and parent in that order and reads them back
 * in the same order.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

public class PPGeoAreaTag implements Parcelable, PPTagInf {
    /** タグの識別ID */
    private final String geoAreaTagID;
    /** タグの名前 */
    private final String geoAreaTagName;
    /** 親のジオフェンス エリア結果 */
    private PPGeoAreaResult parentGeoAreaResult;

    /**
     * コンストラクタ
     *
     * @param geoAreaTagID タグの識別ID
     * @param geoAreaTagName タグの名前
     */
    public PPGeoAreaTag(String geoAreaTagID, String geoAreaTagName) {
        this.geoAreaTagID = geoAreaTagID;
        this.geoAreaTagName = geoAreaTagName;
        // A new tag has no parent until setParentGeoAreaResult is called.
        parentGeoAreaResult = null;
    }

    private PPGeoAreaTag(Parcel in) {
        geoAreaTagID = in.readString();
        geoAreaTagName = in.readString();
        // A null parent written by writeParcelable is read back as null.
        parentGeoAreaResult = in.readParcelable(PPGeoAreaResult.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoAreaTagID);
        dest.writeString(geoAreaTagName);
        dest.writeParcelable(parentGeoAreaResult, flags);
    }

    public static final Parcelable.Creator<PPGeoAreaTag> CREATOR = new Creator<PPGeoAreaTag>() {
        @Override
        public PPGeoAreaTag createFromParcel(Parcel in) {
            return new PPGeoAreaTag(in);
        }

        @Override
        public PPGeoAreaTag[] newArray(int size) {
            return new PPGeoAreaTag[size];
        }
    };

    /**
     * ジオフェンスにタグ属性の情報を取得します。
     *
     * @return タグ属性
     */
    @Override
    public String getTargetTagDir() {
        // A fixed attribute name shared by every geofence tag, independent of the instance.
        return "geoarea_tag_id";
    }

    /**
     * ジオフェンスにタグの識別IDを取得します。
     *
     * @return タグの識別ID
     */
    public String getGeoAreaTagID() {
        return geoAreaTagID;
    }

    /**
     * ジオフェンスにタグの名前を取得します。
     *
     * @return タグの名前
     */
    public String getGeoAreaTagName() {
        return geoAreaTagName;
    }

    /**
     * タグの識別IDを返します。
     * @return タグの識別ID
     */
    @Override
    public String getTagId() {
        return getGeoAreaTagID();
    }

    /**
     * タグ情報を含むオブジェクトを取得します。
     * @return タグ情報を含むオブジェクト
     */
    @Override
    public PPElementInf getElement() {
        // Without a parent result there is no area to return, so callers must handle null.
        if (parentGeoAreaResult != null) {
            return parentGeoAreaResult.getPpGeoArea();
        }
        return null;
    }

    /**
     * @param parentGeoAreaResult {@link PPGeoAreaTag#parentGeoAreaResult}参照
     */
    public void setParentGeoAreaResult(PPGeoAreaResult parentGeoAreaResult) {
        // The link can be replaced or cleared with null at any time, and getElement reflects that
        // immediately.
        this.parentGeoAreaResult = parentGeoAreaResult;
    }

}
