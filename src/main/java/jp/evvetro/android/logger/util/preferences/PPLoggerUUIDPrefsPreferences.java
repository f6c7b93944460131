/*
 * Reads the "uuid" string from the "UUIDPrefs" preference file. It returns null when the key is
 * absent or the file could not be opened, and nothing here writes to that file.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * 古いバージョンで保存されていたUUIDを得るためのプリファレンス
 */
public class PPLoggerUUIDPrefsPreferences extends PPLoggerSharedPreferences {
    /**
     * 設定値保持ファイル名
     */
    private static final String PREF_NAME = "UUIDPrefs";
    /**
     * キー:UUID情報
     */
    private static final String UUID_PREFS = "uuid";

    /**
     * コンストラクタ 基本BroadcastReceiver、Serviceとしての利用
     *
     * @param context 現在のコンテキスト
     */
    public PPLoggerUUIDPrefsPreferences(Context context) {
        super(context, PREF_NAME);
    }

    public String getOldPPUUID() throws Exception {
        return getString(UUID_PREFS);
    }
}
