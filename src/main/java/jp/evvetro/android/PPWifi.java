package jp.evvetro.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi情報を表すクラス。
 */
public class PPWifi implements Serializable, PPElementInf {
    /** @exclude */
    private static final long serialVersionUID = 1L;

    /**
     * bssid is the value getId returns, not wifiId.
     */
    private final String wifiId;
    protected String name;
    protected List<PPWifiTag> tags;
    private final String bssid;
    private final String wifiUuid;

    /**
     * コンストラクタです。
     * @param wifiId Wi-FiのID
     * @param wifiName Wi-Fiのデバイス名
     * @param bssid Wi-FiのBSSID
     * @param wifiUuid Wi-Fiのuuid
     * @param tags {@link PPWifiTag} のリスト
     */
    public PPWifi(final String wifiId, final String wifiName,
                  final String bssid, final String wifiUuid,
                  final List<PPWifiTag> tags) {
        this.wifiId = wifiId;
        this.name = wifiName;
        this.bssid = bssid;
        this.wifiUuid = wifiUuid;
        // Copied, so later changes to the caller's list don't reach this object; a null tags
        // argument throws NullPointerException.
        this.tags = new ArrayList<PPWifiTag>(tags);
    }

    /**
     * Wi-FiのIDを返します。
     * @return Wi-FiのID
     */
    public String getWifiId() {
        return wifiId;
    }

    /**
     * Wi-Fiの名前を返します。
     * @return Wi-Fiの名前
     */
    public String getName() {
        return name;
    }

    /**
     * Wi-FiのBSSIDを返します。
     * @return WifiのBSSID
     */
    public String getBssid(){
        return bssid;
    }

    /**
     * WifiのUUIDを返します。
     * @return WifiのUUID
     */
    public String getWifiUuid() {
        return wifiUuid;
    }

    /**
     * TagのリストをListで返します。
     * @return タグのリスト
     */
    public List<PPWifiTag> getTags() {
        // Returns the internal list itself, so callers can modify it.
        return tags;
    }

    /**
     * Wi-FiのIDを返します。
     * @return current BSSID of wifi
     */
    @Override
    public String getId() {
        // The element ID is the BSSID, not the wifiId field.
        return getBssid();
    }

    /**
     * 現在の情報は,"wifi"を返します。
     * @return 現在の情報のタイプ
     */
    @Override
    public String getKind() {
        return "wifi";
    }

}
