/*
 * Receives the outcome of a service start: success, or failure with a status code.
 */
package jp.evvetro.android;

public interface PPSDKManagerListener {

    /**
     * サービスの開始時に呼ばれ処理の成功を通知します。
     */
    void onSuccessServiceStart();

    /**
     * サービスの開始時に呼ばれ処理の失敗を通知します。
     * @param statusCode ステータスコード
     */
    void onFailureServiceStart(int statusCode);

}
