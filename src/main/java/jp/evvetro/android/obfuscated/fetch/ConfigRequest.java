/*
 * Downloads the gzipped app configuration file and saves selected values to preferences. Unless
 * AppMetaData.isS3AuthDisuseFlag is set, it first gets new credentials through TokenRequest when
 * needed and adds signed GET headers. It then builds the URL, fetches and flattens the JSON, and
 * requires status 2000 and a created value. Nothing is written when the stored created value
 * equals the server's.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.common.ServiceConfig;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.AppMetaData;

import org.json.JSONObject;

/**
 * アプリ設定取得
 */
public final class ConfigRequest extends BaseRequest {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public ConfigRequest(Context context) {
        super(context);
    }

    /**
     * 既存認証情報を再利用しアプリ設定を取得する。
     *
     * @return セットアップ完了の場合 {@code true}
     */
    public final boolean fetchAppConfig() {
        boolean success = false;
        if (!AppMetaData.isS3AuthDisuseFlag(appContext)) {
            // 認証情報が無効な場合は再取得する
            if (!isCredentialValid()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                // If the token fetch fails, the method returns false before any config request is
                // sent.
                if (!tokenRequest.requestCredentials()) {
                    return false;
                }
            }
            // 署名付きヘッダーの生成
            String fileName = "app_config.json.gz";
            addSignedHeaders(null, fileName, false);
        }

        try {
            // With a null appKey, url keeps its existing value, which is null on a new instance.
            if (appKey != null) {
                this.url = UrlSigner.buildS3Url(appKey, null, "app_config.json.gz", uuid);
            }
            HashMap<String, String> resultMap = new HashMap<>();
            // Only the signed headers are passed. The null arguments sit where TokenRequest passes
            // its body list and GeoAreaRequest passes its last-modified key and HEAD headers.
            String responseJson = apiClient.requestWithURL(headers, null, url, null, null);
            if (TextUtils.isEmpty(responseJson)) {
                return false;
            }

            // JsonからHashMapへ変換
            resultMap = JsonUtils.flattenJson(new JSONObject(responseJson));
            ServiceConfig serverConfig = new ServiceConfig(resultMap);
            // Both conditions must hold; for example, status 2000 with no created field fails.
            success = null != serverConfig.getCreated() &&
                    2000 == serverConfig.getStatusCode();

            //status_codeチェック
            if (!success) {
                return false;
            }
            String preCreated = PrefsHelper.getString(appContext, "pp_app_config", "pp_created");
            // Equal created values mean the stored config is current, so the method returns true
            // without writing anything.
            if (serverConfig.getCreated().equals(preCreated)) {
                //保持しているcreatedと一緒なので、処理終了
                return true;
            }

            //データ保持処理
            Context context = appContext;

            // The literal 2000 is stored because the status check above already required that
            // value.
            PrefsHelper.putInt(context, "pp_app_config", "pp_status_code", 2000);
            PrefsHelper.putString(context, "pp_app_config", "pp_created", serverConfig.getCreated());
            PrefsHelper.putInt(context, "pp_app_config", "pp_geoarea_detect_limit", serverConfig.getGeoareaDetectLimit());
            PrefsHelper.putBoolean(context, "pp_app_config", "pp_geoarea_polygon_enable", serverConfig.isPolygonEnabled());
            // 検知数制限が 0 より大きい場合に有効とする
            PrefsHelper.putBoolean(context, "pp_app_config", "pp_geoarea_detect_limit_enable", (0 < serverConfig.getGeoareaDetectLimit()));

            success = true;
        } catch (Exception e) {
            // Any exception, including bad JSON or a null field, is reported and the method
            // returns false.
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
            return false;
        }

        return success;
    }
}
