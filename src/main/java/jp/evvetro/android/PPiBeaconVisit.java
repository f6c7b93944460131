/*
 * Immutable, serializable record of one beacon observation. It holds the beacon, its signal
 * strength, its timing and session id, and a status telling whether it marks an arrival, a
 * continued sighting or a departure. Every field is set once in the constructor and returned
 * unchanged by its getter. PPiBeaconTagVisit refers to these records both singly and as a list.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * ビーコンのアライブ（ステータス）情報を表現するクラス。
 *
 */
public class PPiBeaconVisit implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    private final PPiBeacon ppiBeacon;
    private final int rssi;
    /**
     * Time the beacon entered the current status; lastUpdateTime is the time data was last sent.
     */
    private final Date startTime;
    private final Date lastUpdateTime;
    /**
     * A plain long; nothing here fixes its unit, and getDwellTime returns it as given.
     */
    private final long dwellTime;
    private final String beaconSessionID;
    /**
     * Chosen from the three PPiBeaconVisitStatus values; the constructor does not check it, so it
     * may be null.
     */
    private final PPiBeaconVisitStatus ppiBeaconVisitStatus;

    /**
     * ビーコンのARRIVE、DEPART、SIGHTINGステータス。
     *
     */
    public enum PPiBeaconVisitStatus {
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        PP_IBEACON_VISIT_STATUS_DEPART
    }

    /**
     * コンストラクタです。
     * @param ppiBeacon ビーコンインスタンス
     * @param rssi RSSI
     * @param startTime ステータスになった時刻
     * @param lastUpdateTime 最終更新時刻
     * @param dwellTime 滞在時間
     * @param beaconSessionID セッションID
     * @param ppiBeaconVisitStatus ステータス
     */
    public PPiBeaconVisit(final PPiBeacon ppiBeacon, final int rssi, final Date startTime, final Date lastUpdateTime,
                          final long dwellTime, final String beaconSessionID, final PPiBeaconVisitStatus ppiBeaconVisitStatus) {
        // The Date arguments are stored by reference, not copied, so a caller that later changes
        // one also changes this record and what its getters return.
        this.ppiBeacon = ppiBeacon;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.ppiBeaconVisitStatus = ppiBeaconVisitStatus;
    }

    /**
     * PPiBeaconインスタンスを返します。
     * @return ビーコン情報
     */
    public PPiBeacon getPPiBeacon() {
        return ppiBeacon;
    }

    /**
     * 開始した時刻を返します。
     * @return 開始時刻
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * 最後にデータ送出をした時刻を返します。
     * @return 最終通報時刻
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * このビーコンの滞在時間を返します。
     * @return 滞在時間
     */
    public long getDwellTime() {
        return dwellTime;
    }

    /**
     * セッションIDを返します。
     * @return セッションID
     */
    public String getBeaconSessionID() {
        return beaconSessionID;
    }

    /**
     * このビーコンのステータスを返します（ARRIVE、DEPART、SIGHTING）。
     * @return ステータス
     */
    public PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
        return ppiBeaconVisitStatus;
    }
}
