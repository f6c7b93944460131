/*
 * Holds one beacon: its position, a UUID with major and minor numbers, name and property text, and
 * a list of BeaconTag records that the schema keeps in a separate tag table.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.List;

public final class BeaconData extends BaseEntity {
    private static final long serialVersionUID = -8777104129388051604L;

    /** 緯度 */
    public double latitude;

    /** 経度 */
    public double longitude;

    /** ビーコンUUID */
    public String beaconUuid;

    /** メジャーID */
    public int major;

    /** マイナーID */
    public int minor;

    /** ビーコン名 */
    public String beaconName;

    /** ビーコン属性 */
    public String beaconProperty;

    /** ビーコンタグ */
    public List<BeaconTag> tags;
}
