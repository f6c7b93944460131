package jp.evvetro.android.logger.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * PreferencesのObjectをラップするクラス
 * このクラスにより、カスタムObjectでも使いまわしができるようにする
 *
 */
public abstract class PPLoggerSharedPreferences {

    /**
     * Stays null when the context or file name was missing, and every accessor then returns its
     * fallback instead of throwing.
     */
    private SharedPreferences preferences;

    /**
     * コンストラクタです
     *
     * @param context      Androidコンテキスト
     * @param prefFileName ファイル名
     */
    public PPLoggerSharedPreferences(final Context context, final String prefFileName) {
        instanceSharedPreferences(context, prefFileName);
    }

    /**
     * Preferencesオブジェクトの生成
     *
     * @param context      Androidコンテキスト
     * @param prefFileName ファイル名
     */
    private void instanceSharedPreferences(final Context context, final String prefFileName) {
        // A null context or an empty name leaves the wrapper disabled rather than failing
        // construction.
        if (context == null || TextUtils.isEmpty(prefFileName)) {
            return;
        }

        preferences = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

    }

    /**
     * String型データを保存します
     *
     * @param prefKey   キー
     * @param prefValue データ
     * @return true：保存成功 false:保存失敗
     */
    protected boolean commitPutString(final String prefKey, final String prefValue) throws Exception {
        // A null value is passed through to putString, while a null key is rejected here.
        if (!isEnablePreferences() || isNullObject(prefKey)) {
            return false;
        }

        // PreferencesからEditor得る
        SharedPreferences.Editor editor = preferences.edit();

        // データを保存
        editor.putString(prefKey, prefValue);

        // データを反映
        return editor.commit();
    }

    /**
     * String型データを読み込みます
     *
     * @param prefKey キー
     * @return データ 読み込み失敗した場合はNullになります
     */
    protected String getString(final String prefKey) throws Exception {
        // Null means either no stored value or a disabled wrapper; callers cannot tell the two
        // apart.
        if (!isEnablePreferences() || isNullObject(prefKey)) {
            return null;
        }

        // データを読み込み
        return preferences.getString(prefKey, null);
    }

    /**
     * boolean型データを保存します
     *
     * @param prefKey   キー
     * @param prefValue データ
     */
    protected boolean commitPutBoolean(final String prefKey, final boolean prefValue) throws Exception {
        // Unlike the String methods, the key is not checked for null here.
        if (!isEnablePreferences()) {
            return false;
        }

        // PreferencesからEditor得る
        SharedPreferences.Editor editor = preferences.edit();

        // データを保存
        editor.putBoolean(prefKey, prefValue);

        // データを反映
        return editor.commit();
    }

    /**
     * boolean型データを読み込みます
     *
     * @param prefKey    キー
     * @param defPrefVal デフォルトの値
     * @return データ 読み込み失敗した場合はデフォルトの値になります
     */
    protected boolean getBoolean(final String prefKey, final boolean defPrefVal) throws Exception {
        // The default covers both a missing key and a disabled wrapper.
        if (!isEnablePreferences() || isNullObject(prefKey)) {
            return defPrefVal;
        }

        // データを読み込み
        return preferences.getBoolean(prefKey, defPrefVal);
    }

    /**
     * int型のデータをキーを指定して保存します。
     *
     * @param prefKey   データのキー
     * @param prefValue 保存する値
     */
    protected boolean commitPutInt(final String prefKey, final int prefValue) throws Exception {
        // The key is not null-checked here, unlike getInt.
        if (!isEnablePreferences()) {
            return false;
        }

        // Preferencesからエディター(変更をするためのもの）を取得
        SharedPreferences.Editor editor = preferences.edit();

        // エディターにデータを設定
        editor.putInt(prefKey, prefValue);

        // エディターの内容を保存する
        return editor.commit();
    }

    /**
     * int型のデータを読み込みます。
     *
     * @param prefKey    キー
     * @param defPrefVal デフォルトの値
     * @return データ 読み込み失敗した場合はデフォルトの値になります
     */
    protected int getInt(final String prefKey, final int defPrefVal) throws Exception {
        // A missing key or a disabled wrapper yields the given default.
        if (!isEnablePreferences() || isNullObject(prefKey)) {
            return defPrefVal;
        }
        // データを読み込み
        return preferences.getInt(prefKey, defPrefVal);
    }

    /**
     * キーを指定して、Preferencesから指定したキーのデータを削除します
     *
     * @param prefKey 削除するデータのキー。
     * @return 削除に成功した場合は、trueです。 キーがnullの場合、もしくは削除に失敗した場合、falseです。
     */
    public boolean commitRemove(final String prefKey) throws Exception {
        // Returns false without touching the file when the key is null.
        if (!isEnablePreferences() || isNullObject(prefKey)) {
            return false;
        }
        // Preferenceからエディタを取得します。
        SharedPreferences.Editor editor = preferences.edit();
        // キーを削除します。
        editor.remove(prefKey);
        // Preferenceに保存します。
        return editor.commit();
    }

    /**
     * Preferences内のすべてのデータを削除します
     *
     * @return 削除に成功した場合は、trueです。 削除に失敗した場合、falseです。
     */
    public boolean commitClear() throws Exception {
        // Removes every key in this file only, not in other preference files.
        if (!isEnablePreferences()) {
            return false;
        }
        // Preferenceからエディタを取得します。
        SharedPreferences.Editor editor = preferences.edit();
        // すべてのキーを削除します。
        editor.clear();
        // Preferenceに保存します。
        return editor.commit();
    }

    /**
     * Preferencesが利用できる状態になっているかを確認するメソッド
     *
     * @return true：利用できる
     */
    private boolean isEnablePreferences() {
        if (preferences != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * オブジェクトのNull, NullじゃないをBooleanで返します。
     *
     * @param obj
     * @return Nullの場合 : true
     */
    private static boolean isNullObject(final Object obj) {
        if (obj == null) {
            return true;
        } else {
            return false;
        }
    }
}
