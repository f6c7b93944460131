/*
 * Abstract, serializable base for beacons that holds a name and a tag list, which subclasses fill
 * through the protected fields, and leaves the identifier to each subclass's getBeaconID.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.List;

/**
 * ビーコンの基底クラス。
 *
 * <p>iBeacon({@link PPAppleiBeacon})と普通名Beacon({@link PPPPBeacon})の共通部分です。
 *
 */
public abstract class PPiBeacon implements Serializable {

    /** @exclude */
    private static final long serialVersionUID = 1L;

    /**
     * Both getters return these fields as stored, so they stay null until a subclass assigns them.
     */
    protected String name;
    protected List<PPiBeaconTag> tags;

    protected PPiBeacon() {
    }

    /**
     * ビーコン名を取得します。
     *
     * @return ビーコン名
     */
    public String getName() {
        return name;
    }

    /**
     * 紐づいたタグを取得します。
     *
     * @return タグ一覧
     */
    public List<PPiBeaconTag> getTags() {
        return tags;
    }

    /**
     * 識別IDを取得します。
     *
     * @return ビーコンの識別子
     */
    public abstract String getBeaconID();
}
