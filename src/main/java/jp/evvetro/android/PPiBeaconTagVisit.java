package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * ビーコンTagのアライブ情報を表すクラス。
 *
 */
public final class PPiBeaconTagVisit implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    /**
     * May be null for a tag depart built from the stored sessions.
     */
    private final PPiBeaconVisit ppiBeaconVisit;
    /**
     * No getter returns this list. It is kept and serialized with the visit, so the List passed in
     * must itself be Serializable.
     */
    private final List<PPiBeaconVisit> ppiBeaconVisitList;
    private final PPiBeaconTag ppiBeaconTag;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String beaconTagSessionID;

    /**
     * コンストラクタです。
     * @param ppiBeaconVisit ビーコン通知
     * @param ppiBeaconVisitList 1つの通知の元となったビーコン通知
     * @param ppiBeaconTag ビーコンTag
     * @param startTime {Arrive}の場合は{Arrive}時刻、それ以外の場合は直前の{Arrive}時刻
     * @param lastUpdateTime 前回ログ送出時刻
     * @param dwellTime 滞在時間
     * @param beaconTagSessionID 通知のセッションID
     */
    public PPiBeaconTagVisit(final PPiBeaconVisit ppiBeaconVisit, final List<PPiBeaconVisit> ppiBeaconVisitList,
                             final PPiBeaconTag ppiBeaconTag, final Date startTime, final Date lastUpdateTime,
                             final long dwellTime, final String beaconTagSessionID) {
        // ppiBeaconVisit may be null (see the field). The Dates are kept as given, so a Date the
        // caller changes later changes this visit too.
        this.ppiBeaconVisit = ppiBeaconVisit;
        // Kept as given, not copied.
        this.ppiBeaconVisitList = ppiBeaconVisitList;
        this.ppiBeaconTag = ppiBeaconTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    /**
     * この通知の元となったビーコン通知を返します。
     * @return ビーコン通知
     */
    public final PPiBeaconVisit getPpiBeaconVisit() {
        return ppiBeaconVisit;
    }

    /**
     * ビーコンTagを返します。
     * @return ビーコンTag
     */
    public final PPiBeaconTag getPPiBeaconTag() {
        return ppiBeaconTag;
    }

    /**
     * {Arrive}の時刻を返します。
     * @return {Arrive}の時刻
     */
    public final Date getStartTime() {
        // Returns the stored Date itself. Changing it changes this visit.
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
     * このTagの滞在時間を返します。
     * @return 滞在時間
     */
    public final long getDwellTime() {
        return dwellTime;
    }

    /**
     * セッションIDを返します。
     * @return セッションID
     */
    public final String getBeaconTagSessionID() {
        return beaconTagSessionID;
    }
}
