package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * エラーまたは制御の通知を取得するためのリスナーです。
 *
 */
@Deprecated
public abstract class PPErrorCauseListener extends PPSdkApiReceiver {

    /**
     * エラーまたは制御の通知をするリスナーです。
     *
     * @param context コンテキスト
     * @param ppErrorCause エラーまたは制御を通知する情報
     */
    @Override
    public abstract void onErrorCause(Context context, PPErrorCause ppErrorCause);
}
