package jp.evvetro.android.obfuscated.session;

/**
 *  タグタイプ
 */
public enum TagType {
    /**
     * iBeaconのビーコン情報
     */
    IBEACON(1),
    /**
     * PPBeaconのビーコン情報
     */
    PPBEACON(2),
    /**
     * ジオエリアの位置情報
     */
    GEOAREA(11),
    /**
     * WiFi情報
     */
    WIFI(21);

    /**
     * 内部コード
     */
    private final int code;

    /**
     * コンストラクタ
     *
     * @param code 内部コード
     */
    private TagType(final int code) {
        this.code = code;
    }

    /**
     * コード取得
     * @return コード
     */
    public int getCode() {
        return this.code;
    }

    /**
     * コードをもとにTagTypeを取得
     *
     * @param code コード
     * @return TagType
     */
    public static TagType fromCode(final int code) {
        // Must match the codes given to the constants; any other value returns null, which
        // DbSessionStore uses to skip rows. Example: 11 gives GEOAREA, 3 gives null.
        switch (code) {
            case 1:
                return IBEACON;

            case 2:
                return PPBEACON;

            case 11:
                return GEOAREA;

            case 21:
                return WIFI;

            default:
                return null;
        }
    }
}
