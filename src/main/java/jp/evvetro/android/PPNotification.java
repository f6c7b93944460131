package jp.evvetro.android;

/**
 * アプリデータのみの通知（追加データ）を表現するクラス。
 * {@link PPNotificationListener#didReceiveExtraDataNotifications(java.util.List)}で通知されます。
 *
 */
public class PPNotification {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String noticeId;
    private final String extraData;
    private final String startDate;
    private final String endDate;

    /**
     * コンストラクタです。
     * @param noticeId 通知ID
     * @param extraData 追加データ
     * @param startDate 配信開始日時
     * @param endDate 配信終了日時
     */
    public PPNotification(final String noticeId, final String extraData, final String startDate, final String endDate) {
        // No checks. Nulls and any date text are kept and returned as passed; the dates are never
        // parsed.
        this.noticeId = noticeId;
        this.extraData = extraData;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 通知IDを返します。
     * @return 通知ID
     */
    public String getNoticeId() {
        return noticeId;
    }

    /**
     * 追加データを返します。
     * @return 追加データ
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * 配信開始日時を返します。
     * @return 配信開始日時
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * 配信終了日時を返します。
     * @return 配信終了日時
     */
    public String getEndDate() {
        return endDate;
    }
}
