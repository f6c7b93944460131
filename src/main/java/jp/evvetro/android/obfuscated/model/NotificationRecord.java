/*
 * Counters for one notification and tag: how often it was notified and opened, with times held as
 * strings; resetTime and notifiedTime can be null, like their nullable columns.
 */
package jp.evvetro.android.obfuscated.model;

public final class NotificationRecord extends BaseEntity {
    private static final long serialVersionUID = -2845557550336743953L;

    /** 通知ID */
    public String notificationId;

    /** タグID */
    public String tagId;

    /** 通知回数 */
    public int notifiedCount;

    /** 通知回数リセット日時 */
    public String resetTime;

    /** 通知日時 */
    public String notifiedTime;

    /** 開封数 */
    public int openedCount;
}
