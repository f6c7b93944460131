package jp.evvetro.android.obfuscated.session;

/**
 *  セッションイベントタイプ
 */
public enum EventType {
    /**
     * 到着.
     * 指定されたセッションを開始したことを表す
     */
    ARRIVE,
    /**
     * 感知.
     * 指定されたセッションを維持したことを表す. 具体的には最終見聞日時を現在時刻に更新したことを表す.
     */
    SIGHT,
    /**
     * 出発.
     * 指定されたセッションを終了したことを表す
     */
    DEPART
}
