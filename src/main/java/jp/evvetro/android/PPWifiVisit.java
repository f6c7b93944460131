package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * Wi-Fiのアライブ（ステータス）情報を表現するクラス。
 *
 */
public class PPWifiVisit implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    private final PPWifi ppwifi;
    private final int rssi;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final Long dwellTime;
    private final String wifiSessionID;
    /**
     * One of ARRIVE, SIGHTING or DEPART; no other status exists.
     */
    private final PPWifiVisitStatus ppwifiVisitStatus;

    /**
     * WifiのARRIVE、DEPART、SIGHTINGステータス。
     *
     */
    public enum PPWifiVisitStatus {
        PP_WIFI_VISIT_STATUS_ARRIVE,
        PP_WIFI_VISIT_STATUS_SIGHTING,
        PP_WIFI_VISIT_STATUS_DEPART
    }

    /**
     * コンストラクタです。
     * @param ppwifi Wifiインスタンス
     * @param rssi RSSI
     * @param startTime ステータスになった時刻
     * @param lastUpdateTime 最終更新時刻
     * @param dwellTime 滞在時間
     * @param wifiSessionID セッションID
     * @param ppwifiVisitStatus ステータス
     */
    public PPWifiVisit(final PPWifi ppwifi, final int rssi, final Date startTime, final Date lastUpdateTime, final Long dwellTime, final String wifiSessionID , final PPWifiVisitStatus ppwifiVisitStatus) {
        // No argument is validated; any field may be null except rssi.
        this.rssi = rssi;
        this.ppwifi = ppwifi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiSessionID = wifiSessionID;
        this.ppwifiVisitStatus = ppwifiVisitStatus;
    }

    /**
     * PPWifiインスタンスを返します。
     * @return Wi-Fi情報
     */
    public PPWifi getPPWifi() {
        return ppwifi;
    }

    /**
     * RSSIを返します。
     * @return RSSI
     *
     */
    public int getRSSI() {
        return rssi;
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
     * このWi-Fiの滞在時間を返します。
     * @return 滞在時間
     */
    public Long getDwellTime() {
        return dwellTime;
    }

    /**
     * セッションIDを返します。
     * @return セッションID
     */
    public String getWifiSessionID() {
        return wifiSessionID;
    }

    /**
     * このWi-Fiのステータスを返します（ARRIVE、DEPART、SIGHTING）。
     * @return ステータス
     */
    public PPWifiVisitStatus getPPWifiVisitStatus() {
        return ppwifiVisitStatus;
    }

}
