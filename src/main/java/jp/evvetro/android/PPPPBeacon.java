/*
 * Holds a generically named beacon by product number, name, converted tags and remaining battery.
 * Its beacon ID is the product number alone, unlike the composite UUID-based form. The tag list is
 * built once in the constructor and then only returned.
 */
package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.visit.BeaconVisitBase;

public final class PPPPBeacon extends PPiBeacon {

    private static final long serialVersionUID = 1L;
    private final String productNo;
    private final String name;
    private final List<PPiBeaconTag> tags;
    private final int remainingBattery;

    public PPPPBeacon(String productNo, String name, List<BeaconTag> entityTags, int remainingBattery) {
        super();

        // BeaconTagの変換処理
        if (entityTags != null) {
            // Model tags are turned into the public tag type here. When the input is null the tag
            // list stays null, not empty.
            tags = BeaconVisitBase.toBeaconTags(entityTags);
        } else {
            tags = null;
        }

        this.remainingBattery = remainingBattery;

        this.productNo = productNo;
        this.name = name;
    }

    public final String getBatteryStr() {
        // The integer is rendered in decimal, so 85 becomes "85".
        return String.valueOf(remainingBattery);
    }

    /**
     * productNoを取得します。
     *
     * @return 普通名Beaconの識別子
     */
    public final String getProductNo() {
        return productNo;
    }

    /**
     * 普通名Beacon管理名を取得します。
     *
     * @return 普通名Beacon管理名
     */
    @Override
    public final String getName() {
        return name;
    }

    /**
     * 紐づいたタグを取得します。
     *
     * @return  タグ一覧
     */
    @Override
    public final List<PPiBeaconTag> getTags() {
        return tags;
    }

    /**
     * 識別IDを取得します。
     *
     * @return 普通名Beaconの識別子
     */
    @Override
    public final String getBeaconID() {
        // This returns the same value as getProductNo.
        return productNo;
    }

}
