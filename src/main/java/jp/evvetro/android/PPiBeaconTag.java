package jp.evvetro.android;

import java.io.Serializable;

/**
 * ビーコンTagを表すクラス。
 *
 */
public final class PPiBeaconTag implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    private final String tagId;
    private final String tagName;
    /**
     * "i" for a tag of the iBeacon list, "p" for a tag of the PP beacon list.
     */
    private final String tagKind;

    /**
     * コンストラクタです。
     * @param tagId タグID
     * @param tagName タグ名
     * @param tagKind タグ種別
     */
    public PPiBeaconTag(final String tagId, final String tagName, final String tagKind) {
        // No argument is checked, and each may be null. tagName is stored, but no getter here
        // returns it.
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagKind = tagKind;
    }

    /**
     * タグのIDを返します。
     * @return タグID
     */
    public final String getTagId() {
        return tagId;
    }

    /**
     * タグの種別を返します。
     * @return タグ種別
     */
    public final String getTagKind() {
        return tagKind;
    }
}
