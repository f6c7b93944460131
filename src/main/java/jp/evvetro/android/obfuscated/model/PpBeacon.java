/*
 * Holds one beacon of the second beacon database: product number, name, position, property, key
 * and hash strings, two date strings, and a tag list that starts out null rather than empty, so
 * readers must check it before iterating.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.List;

public final class PpBeacon extends BaseEntity {
    private static final long serialVersionUID = -7152655768995914904L;

    /** 商品ID */
    public String productNo;

    /** ビーコン名 */
    public String name;

    /** ビーコン緯度 */
    public double latitude;

    /** ビーコン経度 */
    public double longitude;

    /** ビーコンプロパティ */
    public String property;

    /** ビーコンKEY */
    public String beaconKey;

    /** ハッシュキー */
    public String hashKey;

    /** ビーコン設置日 */
    public String beaconDate;

    /** サーバー日時 */
    public String serverDate;

    /** タグ */
    public List<BeaconTag> tags = null;
}
