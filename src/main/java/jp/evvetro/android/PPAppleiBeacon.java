/*
 * Holds an iBeacon seen on iOS as its UUID, major and minor values, and also stores a display name
 * and tag list. getBeaconID joins the three values into one identifier string.
 */
package jp.evvetro.android;

import android.text.TextUtils;

import java.util.List;

/**
 * iBeacon(iOS)
 *
 * <p>iOSデバイスで使用されたiBeaconでの情報を格納します。
 *
 */
public final class PPAppleiBeacon extends PPiBeacon {
    private static final long serialVersionUID = 1L;
    private final String uuid;
    private final int major, minor;

    public PPAppleiBeacon(String uuid, int major, int minor, String beaconName, List<PPiBeaconTag> tags) {
        super();
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        // The name and tags are assigned to inherited fields rather than to fields declared here,
        // so the parent's accessors expose them.
        this.name = beaconName;
        this.tags = tags;
    }

    /**
     * iBeaconのUUIDを取得します。
     * 
     * @return iBeaconのUUID
     */
    public final String getUUID() {
        return uuid;
    }

    /**
     * iBeaconのMajor番号を取得します。
     * 
     * @return iBeaconのMajor番号
     */
    public final int getMajor() {
        return major;
    }

    /**
     * iBeaconのMinor番号を取得します。
     * 
     * @return iBeaconのMinor番号
     */
    public final int getMinor() {
        return minor;
    }

    /**
     * [UUID]_[Major]_[Minor] で構成されるiBeacon識別情報を取得します。<br />
     * UUIDが空または数字のみの場合は、空文字列を返します。
     *
     * @return [UUID]_[Major]_[Minor]
     */
    @Override
    public final String getBeaconID() {
        // UUID未登録の場合
        if (TextUtils.isDigitsOnly(uuid)) {
            // TextUtils.isDigitsOnly is true for an empty string, so both an empty UUID and a
            // purely numeric one such as "12345" take this branch.
            return "";
        }
        // For example, UUID "ABC", major 1 and minor 2 give "ABC_1_2".
        return uuid + "_" + major + "_" + minor;
    }
}
