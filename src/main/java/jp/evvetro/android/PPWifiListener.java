package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * Wi-Fi信号受信時の処理を実装するリスナー。
 *
 */
public abstract class PPWifiListener extends PPSdkApiReceiver {

    /**
     * Wi-Fi TagへのArriveを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiTagVisit Wi-Fi Tagのアライブ状態の情報
     */
    @Override
    public abstract void onWifiTagArrive(final Context context, final PPWifiTagVisit ppWifiTagVisit);

    /**
     * Wi-Fi TagへのSightingを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiTagVisit Wi-Fi Tagのアライブ状態の情報
     */
    @Override
    public abstract void onWifiTagSighting(final Context context, final PPWifiTagVisit ppWifiTagVisit);

    /**
     * Wi-Fi TagへのDepartを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiTagVisit Wi-Fi Tagのアライブ状態の情報
     */
    @Override
    public abstract void onWifiTagDepart(final Context context, final PPWifiTagVisit ppWifiTagVisit);

    /**
     * Wi-FiへのArriveを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiVisit Wi-Fiのアライブ状態の情報
     */
    @Override
    public abstract void onWifiArrive(final Context context, final PPWifiVisit ppWifiVisit);

    /**
     * Wi-FiへのSightingを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiVisit Wi-Fiのアライブ状態の情報
     */
    @Override
    public abstract void onWifiSighting(final Context context, final PPWifiVisit ppWifiVisit);

    /**
     * Wi-FiへのDepartを受信したときの処理を実装します。
     * @param context ブロードキャストレシーバーコンテキスト
     * @param ppWifiVisit Wi-Fiのアライブ状態の情報
     */
    @Override
    public abstract void onWifiDepart(final Context context, final PPWifiVisit ppWifiVisit);

}
