package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * ジオフェンスの通知を取得するためのリスナーです。
 * 
 */
public abstract class PPGeoAreaListener extends PPSdkApiReceiver {

    /**
     * ジオフェンスエリアに侵入したことを通知します。
     * 
     * @param context コンテキスト
     * @param ppGeoAreaResult ジオフェンスエリア情報
     */
    @Override
    public abstract void onGeoAreaAt(Context context, PPGeoAreaResult ppGeoAreaResult);

    /**
     * ジオフェンスエリアから退去したことを通知します。
     * 
     * @param context コンテキスト
     * @param ppGeoAreaResult ジオフェンスエリア情報
     */
    @Override
    public abstract void onGeoAreaLeft(Context context, PPGeoAreaResult ppGeoAreaResult);
}
