/*
 * One point of a geo area, linked to it by areaId, with a position number, coordinates and a
 * radius held as an int.
 */
package jp.evvetro.android.obfuscated.model;

public final class GeoAreaLocation extends BaseEntity {
    private static final long serialVersionUID = 8113784838280121067L;

    /** ジオエリアID */
    public int areaId;

    /** ロケーション位置番号 */
    public int locationNum;

    /** 座標緯度 */
    public double latitude;

    /** 座標経度 */
    public double longitude;

    /** 半径(m) */
    public int radius;
}
