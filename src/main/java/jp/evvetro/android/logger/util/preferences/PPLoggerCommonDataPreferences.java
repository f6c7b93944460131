/*
 * Reads two values from the "pp_common_data" preference file through the base wrapper: an auth key
 * string and a server-mode flag. Nothing in this class writes either key.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * Profile Passport共通のデータ情報を保存しておくPreferences
 *
 */
public class PPLoggerCommonDataPreferences extends PPLoggerSharedPreferences {

    /**
     * 設定値保持ファイル名
     */
    private static final String PP_COMMON_PREF_NAME = "pp_common_data";
    /**
     * キー:パスポート操作用認証キー情報
     */
    private static final String APP_AUTH_KEY = "app_auth_key";
    /**
     * キー:ProfilePassportのサーバーモード設定
     */
    private static final String PREF_KEY_PP_SERVER_PRO_FLAG = "pp_server_pro_flag";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerCommonDataPreferences(Context context) {
        super(context, PP_COMMON_PREF_NAME);
    }

    /**
     * Returns null when the key was never stored, or when the file could not be opened because the
     * context was null.
     */
    public String getPPauthKey() throws Exception {
        return getString(APP_AUTH_KEY);
    }

    /**
     * Returns true when the flag is absent or the file could not be opened, because true is the
     * default passed to getBoolean.
     */
    public boolean isServerPro() throws Exception {
        return getBoolean(PREF_KEY_PP_SERVER_PRO_FLAG, true);
    }
}
