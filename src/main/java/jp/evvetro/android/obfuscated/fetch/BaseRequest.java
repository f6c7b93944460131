/*
 * Shared base for the fetch requests. The constructor stores the application context and one
 * network client in static fields, copies the app key and device id from the credential store, and
 * creates empty lists for request bodies and headers. Subclasses call isCredentialValid to decide
 * whether new credentials are needed. They then call addSignedHeaders to append signed GET
 * headers, and optionally a separate HEAD header list, before passing those lists to the network
 * client. Because the context is static, every instance uses the most recent non-null context
 * passed to any constructor.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.http.NetworkManager;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * ベースの Request クラス
 */
public abstract class BaseRequest {

    /**
     * Shared by all subclasses. It is replaced only when a constructor receives a non-null
     * context, so a null argument reuses the previous one.
     */
    protected static Context appContext;
    /**
     * Created lazily by the first constructor that finds it null, then reused by every later
     * instance.
     */
    protected static NetworkManager apiClient;
    /**
     * リクエストURL
     */
    public String url;
    /**
     * アプリケーションキー
     */
    public String appKey;
    /**
     * UUID
     */
    protected String uuid;
    protected ArrayList<String> requestBodies;
    protected ArrayList<Pair<String, String>> headers;
    /**
     * Stays null unless addSignedHeaders runs with withHead true. Subclasses pass it to the client
     * even when it is null.
     */
    protected ArrayList<Pair<String, String>> headHeaders;
    private String tagId;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public BaseRequest(Context context) {
        if (context != null) {
            BaseRequest.appContext = context;
        }
        // Reads appContext rather than the parameter, so a null argument still works once an
        // earlier instance has set the context.
        CredentialStore credentials = CredentialStore.getInstance(appContext);
        appKey = credentials.appAuthKey;
        requestBodies = new ArrayList<>();
        headers = new ArrayList<>();
        uuid = CredentialStore.getInstance(appContext).getDeviceId();
        if (apiClient == null) {
            apiClient = NetworkManager.getInstance(appContext);
        }
    }

    /**
     * タグID を返す
     *
     * @return タグID 値
     */
    protected final String getTagId() {
        return tagId;
    }

    /**
     * タグID 値をセット
     *
     * @param tagId タグID 値
     */
    protected final void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * 認証情報が有効かを判定する
     *
     * @return 有効な場合は true, 無効な場合は false
     */
    protected static boolean isCredentialValid() {
        // Returns true while the credentials are still usable, and callers treat false as needing a
        // refresh.
        CredentialStore credentials = CredentialStore.getInstance(appContext);
        if (TextUtils.isEmpty(credentials.accessKeyId)
                || TextUtils.isEmpty(credentials.secretAccessKey)
                || TextUtils.isEmpty(credentials.sessionToken)) {
            return false;
        }

        // If parsing fails this stays 0, the difference below becomes negative and the method
        // returns false.
        long expirationMillis = 0;
        try {
            expirationMillis = DateUtils.parseMillis(
                    credentials.expiration, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }

        // The UTC calendar only supplies the current instant; Date.getTime gives epoch
        // milliseconds whatever the time zone.
        long currentMillis = 0;
        try {
            Calendar calendar = Calendar.getInstance(
                    TimeZone.getTimeZone("UTC"));
            Date dt = calendar.getTime();
            currentMillis = dt.getTime();
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }

        // 有効期限が 600 秒（10 分）以上あるか
        return (expirationMillis - currentMillis) >= (600 * 1000);
    }

    /**
     * Build signed headers into the request's header list.
     *
     * @param folder   the folder segment (may be null)
     * @param fileName the object file name
     * @param withHead whether to also build HEAD headers
     */
    protected final void addSignedHeaders(String folder, String fileName, boolean withHead) {
        CredentialStore credentials = CredentialStore.getInstance(appContext);
        String accessKeyId = credentials.accessKeyId;
        String secretAccessKey = credentials.secretAccessKey;
        String sessionToken = credentials.sessionToken;
        // One date string feeds both signatures and both Date headers, so the signed date always
        // matches the date that is sent.
        String dateRfc1123 = DateUtils.rfc1123Now();
        String signature = UrlSigner.signRequest(appContext,
                appKey, folder, fileName, accessKeyId, secretAccessKey, sessionToken, "GET", dateRfc1123);
        // The header value has the form "AWS <accessKeyId>:<signature>".
        headers.add(new Pair<>("Authorization", "AWS " + accessKeyId + ":" + signature));
        headers.add(new Pair<>("x-amz-security-token", sessionToken));
        headers.add(new Pair<>("Date", dateRfc1123));
        headers.add(new Pair<>("Cache-Control", "no-cache, no-store"));

        if (withHead) {
            // A new list is created on every call, so it replaces earlier HEAD headers, whereas
            // headers keeps accumulating across calls on the same instance.
            headHeaders = new ArrayList<>();
            String headSignature = UrlSigner.signRequest(appContext,
                    appKey, folder, fileName, accessKeyId, secretAccessKey, sessionToken, "HEAD", dateRfc1123);
            headHeaders.add(new Pair<>("Authorization", "AWS " + accessKeyId + ":" + headSignature));
            headHeaders.add(new Pair<>("x-amz-security-token", sessionToken));
            headHeaders.add(new Pair<>("Date", dateRfc1123));
            headHeaders.add(new Pair<>("Cache-Control", "no-cache, no-store"));
        }
    }
}
