package jp.evvetro.android;

/**
 * A tag detected by the SDK, passed to sendTagNotification.
 */
public interface PPTagInf {

    /**
     * タグIDを返します。
     * @return タグID
     */
    public String getTagId();

    /**
     * タグの対象ディレクトリ名を返します。
     * @return targetTagDir
     */
    public String getTargetTagDir();

    /**
     * PPElementInfを取得します。
     * @return PPElementInf
     */
    public PPElementInf getElement();

}
