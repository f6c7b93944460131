package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * Row of the wifi_data table; tags are held in the separate wifi_tag_data table and attached here
 * as a list (key = Wi-Fi id, value = tag id, type = tag name).
 */
public final class LocationEntry extends BaseEntity {
    /**
     * Changing this value makes entries serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 2417789635561720143L;

    /** Wi-Fi ID */
    public String wifiId;

    /** Wi-Fi UUID */
    public String wifiUuid;

    /** BSSID */
    public String bssid;

    /** Wi-Fi名 */
    public String wifiName;

    /** 緯度 */
    public String latitude;

    /** 経度 */
    public String longitude;

    /** 公開設定 */
    public String visibility;

    /** 種別 */
    public int entryType;

    /** Wi-Fiタグ */
    public List<StringRecord> tags;
}
