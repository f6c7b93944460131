/*
 * One tag attached to a beacon; beaconDataId is a string, like the TEXT _beacon_data_id column.
 */
package jp.evvetro.android.obfuscated.model;

public final class BeaconTag extends BaseEntity {
    private static final long serialVersionUID = -2656790286109330933L;

    /** ビーコンデータID */
    public String beaconDataId;

    /** ビーコンタグID */
    public String tagId;

    /** ビーコンタグ名 */
    public String tagName;

    /** kind */
    public String kind;
}
