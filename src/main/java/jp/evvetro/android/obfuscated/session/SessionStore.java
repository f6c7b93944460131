package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 *  セッションストアインターフェース
 */
public interface SessionStore {

    /**
     * セッション読み込み実装メソッド
     *
     * @param context 実行コンテキスト
     * @return セッションリスト
     */
    List<SessionManager.Session> loadSessions(Context context);

    /**
     * ストアにセッション情報を保存する実装メソッド
     * @param context 実行コンテキスト
     * @param sessions セッション情報リスト
     */
    void saveSessions(Context context, ArrayList<Pair<Boolean, SessionManager.Session>> sessions);

}
