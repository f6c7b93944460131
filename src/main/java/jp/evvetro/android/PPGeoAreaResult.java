/*
 * Records one visit event on a geofence area: a session ID, an entry time, a last update time, a
 * dwell time, whether it was an entry or an exit, and the area itself. All fields are final and
 * set once, either from the public constructor or from a Parcel. writeToParcel and the private
 * Parcel constructor use the same field order, and CREATOR sends unparcelling through that
 * constructor.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * ジオフェンスエリアと訪問状態。
 *
 * <p>ジオフェンスエリア訪問時に訪問時刻や滞在時間を加えます。
 *
 */
public class PPGeoAreaResult implements Parcelable {

    public enum PPGeoAreaResultStatus {
        /** 侵入 */
        PP_GEO_AREA_RESULT_STATUS_AT,
        /** 退去 */
        PP_GEO_AREA_RESULT_STATUS_LEFT
    }

    /** ジオフェンス エリアのトランザクションの識別ID。 */
    private final String geoAreaSessionID;
    /** エリアへの侵入時刻。 */
    private final Date startTime;
    /** エリアからの退去時刻。 */
    private final Date lastUpdateTime;
    /** エリアでの滞在時間。 */
    private final long dwellTime;
    /** このジオフェンスエリアへの訪問状態（侵入／退去）。 */
    private final PPGeoAreaResultStatus status;

    private final PPGeoArea ppGeoArea;

    /**
     * The read order here must stay in step with writeToParcel: string, two values, long, two
     * values. Any mismatch shifts every field that follows it.
     */
    private PPGeoAreaResult(Parcel in) {
        geoAreaSessionID = in.readString();
        // Dates go through Parcel's generic value path, so a null time survives the round trip as
        // null.
        startTime = (Date) in.readValue(Date.class.getClassLoader());
        lastUpdateTime = (Date) in.readValue(Date.class.getClassLoader());
        dwellTime = in.readLong();
        // The enum is also carried as a generic value, which serializes it, and it is cast back on
        // read.
        status = (PPGeoAreaResultStatus) in.readValue(PPGeoAreaResultStatus.class.getClassLoader());
        // writeValue records the concrete Parcelable class, so this rebuilds a circle or a polygon
        // through that class's CREATOR even though the declared type is abstract.
        ppGeoArea = (PPGeoArea) in.readValue(PPGeoArea.class.getClassLoader());
    }

    /**
     * コンストラクタ
     * @param geoAreaSessionID
     *          ジオフェンス エリアのトランザクションの識別ID。
     * @param startTime
     *          エリアへの侵入時刻。
     * @param lastUpdateTime
     *          エリアからの退去時刻。
     * @param dwellTime
     *          エリアでの滞在時間。
     * @param status
     *          このジオフェンスエリアへの訪問状態（侵入／退去）。
     * @param ppGeoArea
     *          ジオフェンスエリア情報
     */
    public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date lastUpdateTime, long dwellTime, PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
        super();
        this.geoAreaSessionID = geoAreaSessionID;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.status = status;
        this.ppGeoArea = ppGeoArea;
    }

    /**
     * ジオフェンス エリアのトランザクションの識別ID。
     * @return セッションID
     */
    public String getGeoAreaSessionID() { return geoAreaSessionID; }

    /**
     * エリアへの侵入時刻。
     * @return 侵入時刻。
     */
    public Date getStartTime() { return startTime; }

    /**
     * エリアからの退去時刻。
     * @return 退去時刻。
     */
    public Date getLastUpdateTime() { return lastUpdateTime; }

    /**
     * エリアでの滞在時間。
     * @return 滞在時間。
     */
    public long getDwellTime() { return dwellTime; }

    /**
     * このジオフェンスエリアへの訪問状態（侵入／退去）。
     * @return 訪問状態
     */
    public PPGeoAreaResultStatus getStatus() { return status; }

    /** ジオフェンスエリア情報 */
    public PPGeoArea getPpGeoArea() {
        return ppGeoArea;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoAreaSessionID);
        dest.writeValue(startTime);
        dest.writeValue(lastUpdateTime);
        dest.writeLong(dwellTime);
        dest.writeValue(status);
        // The area is written last, so it must also be read last.
        dest.writeValue(ppGeoArea);
    }

    public static final Parcelable.Creator<PPGeoAreaResult> CREATOR = new Parcelable.Creator<PPGeoAreaResult>() {
        @Override
        public PPGeoAreaResult createFromParcel(Parcel in) {
            return new PPGeoAreaResult(in);
        }

        @Override
        public PPGeoAreaResult[] newArray(int size) {
            return new PPGeoAreaResult[size];
        }
    };
}
