/*
 * Reads one notification flag from the "pp_settings_data" preference file. An absent key or an
 * unopened file yields false.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * ProfilePassportの設定を保存していたPreferences
 *
 */
public class PPLoggerPPSettingsDataPreferences extends PPLoggerSharedPreferences {
    /**
     * 設定値保持ファイル名
     */
    private static final String PP_SETTINGS_PREF_NAME = "pp_settings_data";
    /**
     * キー:通知を有効にするかのフラグ
     */
    private static final String PP_ACTIVE_NOTIFICATION = "PP_ACTIVE_NOTIFICATION";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerPPSettingsDataPreferences(Context context) {
        super(context, PP_SETTINGS_PREF_NAME);
    }

    /**
     * Nothing in this class writes the key, so the result is whatever another writer stored, or
     * false.
     */
    public boolean isActiveNotification() throws Exception {
        return getBoolean(PP_ACTIVE_NOTIFICATION, false);
    }
}
