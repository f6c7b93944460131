package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * AndroidManifest.xml の &lt;meta-data&gt; 情報へのアクセス機能を提供します。<br>
 * 一度読み込んだメタデータはメモリ上に保持し、
 * アプリケーション内での再取得を不要とします。<br>
 */
public final class AppMetaData {

    /**
     * メモリ上にキャッシュしたメタデータ。
     */
    private static HashMap<String, Object> metaData = null;

    /**
     * メタデータをメモリ上へキャッシュします。
     * @param context コンテキスト
     */
    private static synchronized void loadMetaData(Context context) {
        // The cache is built once per process. After a successful load, later calls never re-read
        // the manifest, even with another context.
        if (metaData != null) {
            return;
        }
        try {
            // A NameNotFoundException or NullPointerException leaves metaData null, so the next
            // call tries the load again.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data block the cache stays null. Every getter then returns its default,
            // and each call queries the PackageManager again.
            if (ai == null || ai.metaData == null) {
                return;
            }
            metaData = new HashMap<>();

            // Only these keys are cached. Any other manifest meta-data is not reachable through
            // this class.
            final String[] META_DATA_BOOLEAN = new String[]{
                    "PP_SANDBOX",
                    "PP_DISUSE_GCM_FLAG",
                    "PP_S3_AUTH_DISUSE_FLAG",
                    "PP_SDK_DEVELOP_FLAG",
                    "PP_DISUSE_LOGGER_FLAG",
                    "PP_CONVERSION_SANDBOX",
                    "PP_CUSTOM_OPEN_NOTIFICATION",
                    "PP_CUSTOM_PUSH_NOTIFICATION",
                    "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                    "PP_DEBUG_GEO_AREA_KEY",
                    "PP_DEBUG_SEND_LOG_HISTORY_KEY",
                    "PP_APP_CONFIG"
            };
            // getBoolean returns false for an absent key or a non-boolean value, so every listed
            // key is present once the map exists.
            for (String key : META_DATA_BOOLEAN) {
                metaData.put(key, ai.metaData.getBoolean(key));
            }

            // The count is stored only when declared, so the getter can fall back to 3. A declared
            // value of another type is read by getInt as 0.
            if (ai.metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
                metaData.put("PP_MAX_COUNT_TRY_SEND_CONVERSION",
                        ai.metaData.getInt("PP_MAX_COUNT_TRY_SEND_CONVERSION"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug();
        } catch (NullPointerException e) {
            Logger.debug();
        }
    }

    /**
     * サンドボックスフラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_SANDBOX 設定値を取得します。
     * @param context コンテキスト
     * @return サンドボックスフラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isSandbox(Context context) {
        // Each getter triggers the lazy load. A null cache yields false.
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_SANDBOX")) {
            // The unboxing cast holds because loadMetaData stores a Boolean for every key in
            // META_DATA_BOOLEAN.
            return (boolean) metaData.get("PP_SANDBOX");
        }
        return false;
    }

    /**
     * GCM不使用フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_DISUSE_GCM_FLAG 設定値を取得します。
     * @param context コンテキスト
     * @return GCM不使用フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isDisuseGcmFlag(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_DISUSE_GCM_FLAG")) {
            return (boolean) metaData.get("PP_DISUSE_GCM_FLAG");
        }
        return false;
    }

    /**
     * S3認証廃止フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_S3_AUTH_DISUSE_FLAG 設定値を取得します。
     * @param context コンテキスト
     * @return S3認証廃止フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isS3AuthDisuseFlag(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_S3_AUTH_DISUSE_FLAG")) {
            return (boolean) metaData.get("PP_S3_AUTH_DISUSE_FLAG");
        }
        return false;
    }

    /**
     * SDK開発用フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_SDK_DEVELOP_FLAG 設定値を取得します。
     * @param context コンテキスト
     * @return SDK開発用フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isSdkDevelopFlag(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_SDK_DEVELOP_FLAG")) {
            return (boolean) metaData.get("PP_SDK_DEVELOP_FLAG");
        }
        return false;
    }

    /**
     * Conversionサンドボックスフラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_CONVERSION_SANDBOX 設定値を取得します。
     * @param context コンテキスト
     * @return サンドボックスフラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isConversionSandbox(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_CONVERSION_SANDBOX")) {
            return (boolean) metaData.get("PP_CONVERSION_SANDBOX");
        }
        return false;
    }

    /**
     * Conversion送信試行回数の設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_MAX_COUNT_TRY_SEND_CONVERSION 設定値を取得します。
     * @param context コンテキスト
     * @return 送信試行回数。設定されていない場合あるいは数値に変換できない場合は 3
     */
    public static int getMaxCountTrySendConversion(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
            // The cached value is an Integer, so toString and valueOf round-trip it. A declared 0
            // is returned as 0, not 3.
            String countStr = metaData.get("PP_MAX_COUNT_TRY_SEND_CONVERSION").toString();
            try {
                return Integer.valueOf(countStr);
            } catch (NumberFormatException numberFormatException) {
                return 3;
            }
        }
        return 3;
    }

    /**
     * カスタム通知フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_CUSTOM_OPEN_NOTIFICATION 設定値を取得します。
     * @param context コンテキスト
     * @return カスタム通知フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isCustomOpenNotification(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
            return (boolean) metaData.get("PP_CUSTOM_OPEN_NOTIFICATION");
        }
        return false;
    }

    /**
     * カスタム通知フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_CUSTOM_PUSH_NOTIFICATION 設定値を取得します。
     * @param context コンテキスト
     * @return カスタム通知フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isCustomPushNotification(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
            return (boolean) metaData.get("PP_CUSTOM_PUSH_NOTIFICATION");
        }
        return false;
    }

    /**
     * エラー原因の通知を行う設定の設定を確認します。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_DEBUG_ERROR_CAUSE_NOTIFICATION 設定値を取得します。
     * @param context コンテキスト
     * @return エラー原因の通知を行う設定 ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isDebugErrorCauseNotification(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")) {
            return (boolean) metaData.get("PP_DEBUG_ERROR_CAUSE_NOTIFICATION");
        }
        return false;
    }

    /**
     * SDK設定フラグの設定確認を行います。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_APP_CONFIG 設定値を取得します。
     * @param context コンテキスト
     * @return SDK設定フラグ ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isAppConfig(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_APP_CONFIG")) {
            return (boolean) metaData.get("PP_APP_CONFIG");
        }
        return false;
    }

    /**
     * ジオエリアのデバッグ設定を確認します。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_DEBUG_GEO_AREA_KEY 設定値を取得します。
     * @param context コンテキスト
     * @return ジオエリアのデバッグ設定 ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isDebugGeoAreaKey(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
            return (boolean) metaData.get("PP_DEBUG_GEO_AREA_KEY");
        }
        return false;
    }

    /**
     * ログ履歴を送信する設定の設定を確認します。
     * AndroidManifest.xml の &lt;meta-data&gt; 中の PP_DEBUG_SEND_LOG_HISTORY_KEY 設定値を取得します。
     * @param context コンテキスト
     * @return ログ履歴を送信する設定 ON の場合は true、OFF の場合あるいは設定されていない場合は false
     */
    public static boolean isDebugSendLogHistory(Context context) {
        loadMetaData(context);
        if (metaData != null && metaData.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")) {
            return (boolean) metaData.get("PP_DEBUG_SEND_LOG_HISTORY_KEY");
        }
        return false;
    }
}
