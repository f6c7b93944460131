package jp.evvetro.android;

import java.io.Serializable;

/**
 * Wi-FiTagを表すクラス。
 *
 */
public final class PPWifiTag implements Serializable, PPTagInf {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    private final String tagId;
    private final String tagName;
    /**
     * Stays null until setParentWifiTagVisit is called; getElement depends on it.
     */
    private PPWifiTagVisit parentWifiTagVisit;

    /**
     * コンストラクタです。
     * @param tagId タグID
     * @param tagName タグ名
     */
    public PPWifiTag(final String tagId, final String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.parentWifiTagVisit = null;
    }

    /**
     * タグのIDを返します。
     * @return タグID
     */
    @Override
    public final String getTagId() {
        return tagId;
    }

    /**
     * タグの名前を返します。
     * @return タグの名前
     */
    public final String getTagName() {
        return tagName;
    }

    /**
     * タグの対象ディレクトリ名を返します。
     * @return "wifi_tag_id"
     */
    @Override
    public final String getTargetTagDir() {
        // Always the same directory name for every Wi-Fi tag.
        return "wifi_tag_id";
    }

    /**
     * Wi-Fi Tagが含まれるデバイスのPPWifiを返します。<br>
     * 親{@link PPWifiTagVisit} を持たない場合nullを返します。
     * @return wifi
     */
    @Override
    public final PPElementInf getElement() {
        if (this.parentWifiTagVisit != null) {
            // Throws NullPointerException if the parent visit has no PPWifiVisit.
            return this.parentWifiTagVisit.getPpWifiVisit().getPPWifi();
        }
        return null;
    }

    /**
     * 親{@link PPWifiTagVisit} をセットします。
     * @param parentWifiTagVisit 親のタグアライブ
     */
    public final void setParentWifiTagVisit(final PPWifiTagVisit parentWifiTagVisit) {
        this.parentWifiTagVisit = parentWifiTagVisit;
    }

}
