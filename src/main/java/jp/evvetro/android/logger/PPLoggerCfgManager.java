package jp.evvetro.android.logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import jp.evvetro.android.logger.db.PPLoggerCfgDBUtil;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.preferences.PPLoggerCommonDataPreferences;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 * ロガー設定値管理クラス<br>
 * Flags, intervals and user data live in the pp_logger_cfg table; the asset
 * pplogger/default.cfg gives the configured data sources and the defaults for values never set.
 */
public final class PPLoggerCfgManager {

    /** 設定ファイル(assets) */
    public static final String DEFAULT_CFG_FILE = "pplogger/default.cfg";

    /** システム設定値のタイプ (flags, data sources, intervals, app auth key) */
    private static final String TYPE_SYS = "sys";

    /** ユーザーデータのタイプ */
    private static final String TYPE_USER = "user";

    private static PPLoggerCfgManager manager = null;

    private Context context;

    private PPLoggerCfgManager(Context context) {
        this.context = context;
    }

    /**
     * マネージャ取得<br>
     * One instance per process; as in PPLogger.getLogger, a later call swaps the stored context
     * (its application context).
     *
     * @param context コンテキスト
     * @return マネージャ
     */
    public static synchronized PPLoggerCfgManager getManager(Context context) {
        // The application context lives as long as the process, so the singleton does not hold an
        // Activity. The given context is used only when that is null.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (manager == null) {
            manager = new PPLoggerCfgManager(appContext);
        } else {
            manager.context = appContext;
        }
        return manager;
    }

    /**
     * assets内の設定ファイルを読み込む<br>
     * Never returns null: a missing or unreadable file gives empty Properties.
     *
     * @param context コンテキスト
     * @param path assets内のパス
     * @return 設定値
     */
    public static Properties getCfgFileContents(Context context, String path) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            properties.load(in);
        } catch (Exception e) {
            // Errorログ出力
            PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter.wrap(e));
        } finally {
            // Close is done apart from the load, so a close failure cannot discard properties
            // already read.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // 無処理
            }
        }
        return properties;
    }

    /**
     * システム設定値(フラグ)取得。未設定はfalse。
     */
    public boolean getSysValue(String key) {
        // Anything but "true" in any case reads as false, including null.
        return Boolean.parseBoolean(getSysString(key));
    }

    /**
     * システム設定値(フラグ)設定。キーがnullの場合は何もしない。
     */
    public void setSysValue(String key, boolean value) {
        PPLoggerCfgDBUtil.setCfgValue(context, TYPE_SYS, key, String.valueOf(value));
    }

    /**
     * データソース設定<br>
     * Each source named in values ("location|wifi") is switched on, in one transaction.
     */
    public void setDataSource(String values) {
        // Null or empty does nothing. Sources not named keep their values, so this only switches
        // sources on and never off.
        if (TextUtils.isEmpty(values)) {
            return;
        }
        List<Pair<String, String>> valueList = new ArrayList<Pair<String, String>>();
        // Empty pieces are skipped. Example: "location||wifi" stores location=true and wifi=true.
        for (String source : values.split("\\|")) {
            if (!TextUtils.isEmpty(source)) {
                valueList.add(new Pair<String, String>(source, String.valueOf(true)));
            }
        }
        PPLoggerCfgDBUtil.setCfgValueList(context, TYPE_SYS, valueList);
    }

    /**
     * 同意画面表示済みフラグ取得。未設定はfalse。
     */
    public boolean getOptinDisplayFlag(String key) {
        return getSysValue(key);
    }

    /**
     * 同意画面表示済みフラグ設定
     */
    public void setOptinDisplayFlag(String key, boolean value) {
        setSysValue(key, value);
    }

    /**
     * AppAuthKey取得<br>
     * The value given to setAppAuthKey; the key the SDK stores in pp_common_data otherwise.
     */
    public String getAppAuthKey() {
        // A stored empty string counts as unset and falls through to the preferences key.
        String appAuthKey = getSysString("app_auth_key");
        if (!TextUtils.isEmpty(appAuthKey)) {
            return appAuthKey;
        }
        // Any failure reading the preferences gives null rather than an exception.
        try {
            return new PPLoggerCommonDataPreferences(context).getPPauthKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AppAuthKey設定
     */
    public void setAppAuthKey(String appAuthKey) {
        PPLoggerCfgDBUtil.setCfgValue(context, TYPE_SYS, "app_auth_key", appAuthKey);
    }

    /**
     * 取得インターバル(分)設定
     */
    public void setCfgInterval(String key, int value) {
        PPLoggerCfgDBUtil.setCfgValue(context, TYPE_SYS, key, String.valueOf(value));
    }

    /**
     * 取得インターバル(分)取得<br>
     * The stored value, else the same key in default.cfg, else 0.
     */
    public int getCfgInterval(String key) {
        // Only a missing key falls back to default.cfg. A stored non-number such as "abc" gives 0
        // even when default.cfg has 15. A null value also ends in the NumberFormatException and
        // gives 0.
        String value = getSysString(key);
        if (value == null) {
            // The asset is read again on every call that reaches this line.
            value = getCfgFileContents(context, DEFAULT_CFG_FILE).getProperty(key);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * ユーザーデータ設定<br>
     * A null value is stored as null: the key stays in getUserDataHash and getUserData returns null.
     */
    public void setUserData(String key, String value) {
        PPLoggerCfgDBUtil.setCfgValue(context, TYPE_USER, key, value);
    }

    /**
     * ユーザーデータ取得
     */
    public String getUserData(String key) {
        HashMap<String, String> userData = getUserDataHash();
        // A null key returns null instead of being looked up.
        if (userData == null || key == null) {
            return null;
        }
        return userData.get(key);
    }

    /**
     * ユーザーデータマップ取得
     */
    public HashMap<String, String> getUserDataHash() {
        return PPLoggerCfgDBUtil.getCfgValueHash(context, TYPE_USER);
    }

    /**
     * 陣取り詳細パラメータ追加可否設定
     */
    public void setCfgPointMode(boolean isPointMode) {
        setSysValue("point_mode", isPointMode);
    }

    /**
     * 陣取り自動更新可否設定
     */
    public void setCfgAreaUpdate(boolean isAreaUpdate) {
        setSysValue("area_update", isAreaUpdate);
    }

    /**
     * 連携モード取得<br>
     * The stored value, else "cooperation_mode" in default.cfg, else false.
     */
    public boolean getCfgCooperationMode() {
        // A stored "false" wins over default.cfg. Only an unset key falls back.
        String value = getSysString("cooperation_mode");
        if (value == null) {
            value = getCfgFileContents(context, DEFAULT_CFG_FILE).getProperty("cooperation_mode");
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * システム設定値を文字列で取得。未設定・読込失敗はnull。
     */
    private String getSysString(String key) {
        // Each call loads the sys values and picks out one, so a value set a moment ago is seen at
        // once.
        HashMap<String, String> sysValues = PPLoggerCfgDBUtil.getCfgValueHash(context, TYPE_SYS);
        if (sysValues == null || key == null) {
            return null;
        }
        return sysValues.get(key);
    }
}
