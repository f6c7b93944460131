/*
 * Holds one geo area: a numeric id and name, two corner points of a bounding box, integer shape
 * and type codes, and lists of GeoAreaLocation and GeoAreaTag records, which the schema stores in
 * their own tables.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.List;

public final class GeoArea extends BaseEntity {
    private static final long serialVersionUID = -3521239782352193735L;

    /** ジオエリアIDクラス変数 */
    public int areaId;

    /** ジオエリア名クラス変数 */
    public String name;

    /** 左下座標緯度クラス変数 */
    public double southWestLat;

    /** 左下座標経度クラス変数 */
    public double southWestLon;

    /** 右上座標緯度クラス変数 */
    public double northEastLat;

    /** 右上座標経度クラス変数 */
    public double northEastLon;

    /** エリアのシェイプタイプクラス変数 */
    public int shapeType;

    /** エリアのタイプクラス変数 */
    public int areaType;

    /** 位置クラス変数 */
    public List<GeoAreaLocation> locations;

    /** ジオエリアタグクラス変数 */
    public List<GeoAreaTag> tags;
}
