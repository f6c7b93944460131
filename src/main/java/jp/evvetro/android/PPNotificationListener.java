package jp.evvetro.android;

import java.util.List;

/**
 *  通知を取得するためのリスナーです。
 * <p>
 *  SDKからの通知を受け取るための基本のインターフェースです。
 *  一般的にはアプリでSDKから送られてくる追加データをリスニングするためにこちらを実装することになります。
 *
 */
public interface PPNotificationListener {

    /**
     * 必須パラメータ取得失敗時に通知されます。
     * @param failureErrorID エラー種別
     */
    void onFailureNotice(int failureErrorID);

    /**
     *  プッシュ通知と同じコンテンツの追加データを取得します。
     * <p>
     * フォアグランドでは、通知パネルに表示することなくコンテンツの追加データの取得ができるようになります。
     * <p>
     * 例：アプリがフォアグランドで起動しているときに、プッシュ通知のコンテンツをアプリ内に表示したい場合など
     * @param notifications {@link PPNotification}追加データリスト
     */
    void didReceiveExtraDataNotifications(List<PPNotification> notifications);
}
