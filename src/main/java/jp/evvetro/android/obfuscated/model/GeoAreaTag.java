/*
 * One tag of a geo area, linked to it by the integer areaId and carrying a string tag id and name.
 */
package jp.evvetro.android.obfuscated.model;

public final class GeoAreaTag extends BaseEntity {
    private static final long serialVersionUID = -4122945524397081980L;

    /** ジオエリアID */
    public int areaId;

    /** タグID */
    public String tagId;

    /** タグ名 */
    public String tagName;
}
