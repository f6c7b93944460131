/*
 * Adds a session id, an integer send state and the encoded URL to the base record;
 * ErrorLog.buildUrl fills encodedUrl.
 */
package jp.evvetro.android.obfuscated.model;

public class ReportBase extends BaseEntity {
    private static final long serialVersionUID = 7921968653979559199L;

    /** セッションID */
    public String sessionId;

    /** 送信状態ID */
    public int state;

    /** URL */
    public String encodedUrl;
}
