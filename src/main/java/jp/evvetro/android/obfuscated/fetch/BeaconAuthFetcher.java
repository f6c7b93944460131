/*
 * Sends one beacon packet to the server for authentication and, on success, refreshes the matching
 * beacon already stored on the device. requestBeaconAuth Base64-encodes 20 ID bytes from the
 * packet. When the app metadata flag does not disable auth and the inherited credential check
 * fails, it first gets credentials through TokenRequest. It then adds a JSON body to the inherited
 * requestBodies list and posts it to the ppbeaconauth URL. A status_code of 2000 yields the stored
 * PpBeacon with its dates refreshed; other outcomes return null.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.codec.ByteUtils;
import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDatabaseOps;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKサーバーと通信を行い、ビーコン認証の実施を行います。
 * 認証成功時はビーコン情報を更新します。
 *
 */
public final class BeaconAuthFetcher extends BaseRequest {

    /**
     * Base64 form of the packet's ID bytes, set by each call before the request body is built and
     * sent as encrypted_packet.
     */
    private String encryptedPacket = null;

    /**
     * Contextを指定して作成
     */
    public BeaconAuthFetcher(final Context context) {
        super(context);
    }

    /**
     * ビーコン認証用リクエスト
     * @param packet ビーコンから取得したPPパケット部分
     * @return 認証済みのビーコン情報、失敗時はnull
     */
    public final PpBeacon requestBeaconAuth(final byte[] packet) {

        // The ID is the 20 bytes at offsets 11 through 30, so packet must hold at least 31 bytes;
        // a shorter or null packet throws here, before any try block.
        byte[] encBeaconId = new byte[20]; // ID部分を抽出

        for (int i = 0; i < 20; i++) {
            encBeaconId[i] = packet[11 + i];
        }
        new StringBuilder("PPPPBeaconAuthRequest#startApiRequest before base64Encrypt length:").append(String.valueOf(encBeaconId.length)).append(" data:").append(ByteUtils.format(encBeaconId)).toString();
        Logger.debug();

        // NO_WRAP keeps the text on one line, so the 20 bytes become a single 28-character string
        // (7 groups of 4) in the JSON body.
        this.encryptedPacket = Base64.encodeToString(encBeaconId, Base64.NO_WRAP);

        PpBeacon beacon = null;

        TokenRequest tr = null;
        // Credentials are fetched only when auth is not disabled by metadata and the current ones
        // are not valid; if fetching fails, no request is sent and null is returned.
        if (AppMetaData.isS3AuthDisuseFlag(this.appContext)) {
            // nop だけど何もしない 認証を行わずに実行
        } else if (!this.isCredentialValid()) {
            // 認証情報を取得
            tr = new TokenRequest(this.appContext);
            if (!tr.requestCredentials()) {
                return null;
            }
        }

        this.url = UrlSigner.buildApiUrl("ppbeaconauth");

        // JSON Requestオブジェクトパラメータ設定
        JSONObject json = null;
        try {
            String uuid = CredentialStore.getInstance(this.appContext).getDeviceId();

            json = new JSONObject();

            json.put("os", "android");
            json.put("app", DeviceInfo.getAppPackageName(this.appContext));
            json.put("app_key", this.appKey);
            json.put("uuid", uuid);
            json.put("encrypted_packet", this.encryptedPacket);

            // toString(4) indents the JSON by four spaces before the body is added to the
            // inherited request body list.
            String postBody = json.toString(4);
            // リクエストボディセット
            this.requestBodies.add(postBody);

        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            // If building the body throws, it is not added, yet the request below is still sent.
            Logger.error();
        }

        try {
            String response = this.apiClient.requestWithURL(null, this.requestBodies, this.url, null, null);
            JSONObject jsonObject = null;
            HashMap<String, String> data = new HashMap<String, String>();
            // An empty response leaves data as an empty map, so status_code is absent,
            // responseCode stays 0 and the 2000 check fails.
            if (!TextUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
                data = JsonUtils.flattenJson(jsonObject);
            }
            int responseCode = 0;
            if (!TextUtils.isEmpty(data.get("status_code"))) {
                // サーバーレスポンスからレスポンスコード取得
                try {
                    // A non-numeric status_code such as "OK" also falls back to 0 and is treated
                    // as failure.
                    responseCode = Integer.parseInt(data.get("status_code"));
                } catch (NumberFormatException e) {
                    responseCode = 0;
                }
            }

            // Only 2000 counts as success. The five fields are read with getString from the
            // top-level object, so any missing key throws JSONException and the method returns
            // null.
            if (2000 == responseCode && jsonObject != null) {
                // ステータス:処理成功
                PpBeacon authBeacon = new PpBeacon();
                authBeacon.productNo = jsonObject.getString("product_no");
                authBeacon.beaconKey = jsonObject.getString("beaconkey");
                authBeacon.hashKey = jsonObject.getString("hashkey");
                authBeacon.beaconDate = jsonObject.getString("beacon_date");
                authBeacon.serverDate = jsonObject.getString("server_date");

                // The reply only refreshes a beacon already stored under the same product_no; an
                // unknown product number returns null and nothing is written.
                PpBeacon storedBeacon = BeaconDatabaseOps.loadBeacon(this.appContext, authBeacon.productNo);
                if (storedBeacon == null) {
                    // 該当ビーコンなし nullのまま返却
                    beacon = null;
                } else {
                    // 完全に正常終了の場合
                    BeaconDatabaseOps.updateBeaconDates(this.appContext, authBeacon);
                    // Only the two dates are copied onto the stored beacon, so the returned object
                    // keeps its stored key and hash values rather than the server's beaconkey and
                    // hashkey.
                    storedBeacon.beaconDate = authBeacon.beaconDate;
                    storedBeacon.serverDate = authBeacon.serverDate;
                    beacon = storedBeacon;
                }
            }
        } catch (JSONException e) {
            Logger.error();
        } catch (NullPointerException e) {
            Logger.error();
            ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
        } catch (IOException e) {
            ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
        } catch (Exception e) {
            ErrorReporter.report(this.appContext, ExceptionConverter.wrap(e));
        }
        // beacon stays null unless the 2000 branch finds a stored beacon, so null covers network,
        // parse and not-found failures alike.
        return beacon;
    }
}
