/*
 * Callback contract with a single failure method that takes an integer error ID.
 */
package jp.evvetro.android;

/**
 * SDKからの通知にユーザーがアクションを起こした時に知らせるためのリスナーです。
 *
 */
public interface PPSDKClickUserAppNotificationListener {

    void onFailure(int errorId);
}
