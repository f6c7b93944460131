package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * iBeacon・普通名ビーコンからの受信を取得するためのリスナーです。
 *
 */
public abstract class PPBeaconListener extends PPSdkApiReceiver {

    /**
     * iBeaconが受信範囲に入ったことを通知するリスナーです。
     *
     * @param context コンテキスト
     * @param iBeaconEnterData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconArrive(Context context, PPiBeaconVisit iBeaconEnterData);

    /**
     * iBeaconが受信範囲に存在しているかを通知するリスナーです。
     *
     * @param context コンテキスト
     * @param iBeaconSightingData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconSighting(Context context, PPiBeaconVisit iBeaconSightingData);

    /**
     * iBeaconが受信範囲からいなくなったかを通知するリスナーです。
     *
     * @param context コンテキスト
     * @param iBeaconExitData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconDepart(Context context, PPiBeaconVisit iBeaconExitData);

    /**
     * iBeaconが受信範囲に入ったことを通知するリスナーです。
     * タグ情報として通知を取得します。
     *
     * @param context コンテキスト
     * @param iBeaconTagEnterData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconTagArrive(Context context, PPiBeaconTagVisit iBeaconTagEnterData);

    /**
     * iBeaconが受信範囲に存在しているかを通知するリスナーです。
     * タグ情報として通知を取得します。
     *
     * @param context コンテキスト
     * @param iBeaconTagSightingData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconTagSighting(Context context, PPiBeaconTagVisit iBeaconTagSightingData);

    /**
     * iBeaconが受信範囲からいなくなったかを通知するリスナーです。
     * タグ情報として通知を取得します。
     *
     * @param context コンテキスト
     * @param iBeaconTagExitData 受信したiBeaconの情報
     */
    @Override
    public abstract void onBeaconTagDepart(Context context, PPiBeaconTagVisit iBeaconTagExitData);
}
