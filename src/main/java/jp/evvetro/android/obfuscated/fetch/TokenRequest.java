/*
 * Gets temporary credentials from the gettoken endpoint when the cached ones are missing or about
 * to expire. requestCredentials builds a JSON body with os, app package, app key and device id,
 * and sends it through the shared client. On status 2000 it saves the four credential fields to
 * the common data store and to the in-memory CredentialStore, which isCredentialValid and
 * addSignedHeaders read. Any remote_stop value is passed to RemoteStopController, and status 9999
 * triggers a stop with -1.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.sdkcontrol.RemoteStopController;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AWS Credential 取得
 */
public final class TokenRequest extends BaseRequest {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public TokenRequest(Context context) {
        super(context);
    }

    /**
     * 認証情報を取得し共有データストアに保存する。
     *
     * @return 成功（または既に有効）の場合 {@code true}
     */
    public final boolean requestCredentials() {
        // The network call is skipped while the current credentials have at least ten minutes
        // left.
        if (isCredentialValid()) {
            return true;
        }

        this.url = UrlSigner.buildApiUrl("gettoken/");
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("os", "android");
            requestBody.put("app", DeviceInfo.getAppPackageName(appContext));
            requestBody.put("app_key", this.appKey);
            requestBody.put("uuid", CredentialStore.getInstance(appContext).getDeviceId());
            // The body is serialized with an indent of 4. If building it throws, the body list
            // stays empty and the request is still sent.
            String body = requestBody.toString(4);

            requestBodies.add(body);

        } catch (JSONException e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.error();
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.error();
        }

        boolean success = false;
        try {
            // No headers are passed, because signing needs the credentials this call is fetching.
            String responseJson = apiClient.requestWithURL(null, requestBodies, url, null, null);
            HashMap<String, String> resultMap = new HashMap<>();
            if (!TextUtils.isEmpty(responseJson)) {
                resultMap = JsonUtils.flattenJson(new JSONObject(responseJson));
            }
            int statusCode = 0;
            // A missing or non-numeric status_code leaves 0, which takes the last branch and
            // returns false.
            if (!TextUtils.isEmpty(resultMap.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(resultMap.get("status_code"));
                } catch (NumberFormatException ignored) {
                }
            }
            if (2000 == statusCode) {
                // 共有データストアに保存
                String accessKeyId = resultMap.get("access_key_id");
                String secretAccessKey = resultMap.get("secret_access_key");
                String sessionToken = resultMap.get("session_token");
                String expiration = resultMap.get("expiration");
                // Both copies are updated, because the validity check at the top of this method
                // and the signing code read only the in-memory CredentialStore fields.
                CommonDataStore.saveCommonData(appContext, "access_key_id", accessKeyId);
                CommonDataStore.saveCommonData(appContext, "secret_access_key", secretAccessKey);
                CommonDataStore.saveCommonData(appContext, "session_token", sessionToken);
                CommonDataStore.saveCommonData(appContext, "expiration", expiration);
                // 共通項目保持( メモリー保持 )
                CredentialStore credentials = CredentialStore.getInstance(appContext);
                credentials.accessKeyId = resultMap.get("access_key_id");
                credentials.secretAccessKey = resultMap.get("secret_access_key");
                credentials.sessionToken = resultMap.get("session_token");
                credentials.expiration = resultMap.get("expiration");

                String remoteStopFlag = resultMap.get("remote_stop");
                if (!TextUtils.isEmpty(remoteStopFlag)) {
                    // Integer.valueOf throws NumberFormatException for non-numeric text. The
                    // generic catch then reports it, and success stays false even though the
                    // credentials were already saved.
                    sendRemoteStop(Integer.valueOf(remoteStopFlag));
                }
                success = true;
                new StringBuilder("正常終了:").append(resultMap.get("access_key_id"))
                        .append(", ").append(resultMap.get("secret_access_key")).append(",")
                        .append(resultMap.get("session_token")).append(", ").append(resultMap.get("expiration"))
                        .append(", ").append(resultMap.get("remote_stop")).toString();
                Logger.debug();
            } else if (9999 == statusCode) {
                // Status 9999 applies stop flag -1 and returns false without changing the
                // credentials.
                sendRemoteStop(-1);
            } else {
                new StringBuilder("異常終了 statusCode:").append(resultMap.get("status_code"))
                        .append(", Message:")
                        .append(resultMap.get("message")).toString();
                Logger.debug();
            }

        } catch (JSONException e) {
            new StringBuilder("JSONException").append(e.getMessage()).toString();
            Logger.error();
        } catch (NullPointerException e) {
            new StringBuilder("NullPointerException").append(e.getMessage()).toString();
            Logger.error();
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        } catch (IOException e) {
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        } catch (Exception e) {
            ErrorReporter.send(appContext, ExceptionConverter.wrap(e));
        }
        return success;
    }

    /**
     * Static because it needs nothing but the shared appContext.
     */
    private static void sendRemoteStop(int remoteStopFlag) {
        new RemoteStopController().applyStopFlags(appContext, remoteStopFlag);
    }
}
