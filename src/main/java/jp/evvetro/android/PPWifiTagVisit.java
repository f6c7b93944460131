package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Wi-Fi Tagのアライブ情報を表すクラス。
 *
 */
public final class PPWifiTagVisit implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    private final PPWifiVisit ppWifiVisit;
    private final List<PPWifiVisit> ppWifiVisitList;
    private final PPWifiTag ppWifiTag;

    /**
     * For an Arrive this is the Arrive time; otherwise it is the time of the preceding Arrive.
     */
    private final Date startTime;
    private final Date lastUpdateTime;
    private final Long dwellTime;
    private final String wifiTagSessionID;

    /**
     * コンストラクタです。
     * @param ppWifiVisit Wi-Fi通知
     * @param ppWifiVisitList 1つの通知の元となったWi-Fi通知
     * @param ppWifiTag Wi-FiTag
     * @param startTime {Arrive}の場合は{Arrive}時刻、それ以外の場合は直前の{Arrive}時刻
     * @param lastUpdateTime 前回ログ送出時刻
     * @param dwellTime 滞在時間
     * @param wifiTagSessionID 通知のセッションID
     */
    public PPWifiTagVisit(final PPWifiVisit ppWifiVisit, final List<PPWifiVisit> ppWifiVisitList, final PPWifiTag ppWifiTag,
                          final Date startTime, final Date lastUpdateTime, final Long dwellTime, final String wifiTagSessionID) {
        this.ppWifiVisit = ppWifiVisit;
        // Kept as given, not copied.
        this.ppWifiVisitList = ppWifiVisitList;
        this.ppWifiTag = ppWifiTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiTagSessionID = wifiTagSessionID;
    }

    /**
     * この通知の元となったWi-Fi通知を返します。
     * @return Wi-Fi通知
     */
    public final PPWifiVisit getPpWifiVisit() {
        return ppWifiVisit;
    }

    /**
     * この通知の元となったWi-Fi通知をListで返します。
     * @return Wi-Fi通知 List
     */
    public final List<PPWifiVisit> getPpWifiVisitList() {
        return ppWifiVisitList;
    }

    /**
     * Wi-FiTagを返します。
     * @return Wi-FiTag
     */
    public final PPWifiTag getPPWifiTag() {
        return ppWifiTag;
    }
    
    /**
     * {Arrive}閾値を満たしたことを表す通知の場合は{Arrive}閾値を満たしたときの時刻を返します。
     * そうでない場合は、直前の{Arrive}の通知のstartTimeを返します。
     * @return {Arrive}の時刻
     */
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * 最後にデータ送出をした時刻を返します。
     * @return 最終通報時刻
     */
    public final Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * このWi-Fiの滞在時間を返します。
     * @return 滞在時間
     */
    public final Long getDwellTime() {
        return dwellTime;
    }

    /**
     * セッションIDを返します。
     * @return セッションID
     */
    public final String getWifiTagSessionID() {
        return wifiTagSessionID;
    }

}
