package jp.evvetro.android.obfuscated.http;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 * APIとS3のURLの構築、およびS3リクエストの署名を行うクラスです。
 *
 */
public final class UrlSigner {
	/**
	 * URLを構築します。
	 *
	 * @param apiPath APIのパス
	 * @return built url
	 */
	public static String buildApiUrl(final String apiPath) {
		// The result is the fixed API base plus the path as given, with no encoding or separator
		// handling; the host follows the server setting (resolveHost).
		StringBuffer sb = new StringBuffer();
		sb.append("https://api.vendor.example/api/");
		sb.append(apiPath);
		return resolveHost(sb.toString());
	}
	/**
	 * JVMのシステムプロパティ jp.evvetro.android.server (例: http://127.0.0.1:8080) が設定されている場合、
	 * URLの scheme://host[:port] をその値に置き換えます。未設定の場合はURLをそのまま返します。
	 *
	 * @param url 固定のホストを持つURL
	 * @return ホストを置き換えたURL
	 */
	public static String resolveHost(final String url) {
		String server = System.getProperty("jp.evvetro.android.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		// Only scheme://host[:port] is replaced; the path and query stay as built.
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return pathStart < 0 ? server : server + url.substring(pathStart);
	}
	/**
	 * URLを構築します。
	 * 
	 * @param appkey アプリキー
	 * @param dir SDKで使用するs3のディレクトリ(nullの場合は省略)
	 * @param filePath ファイルのパス
	 * @param uuid 端末のUUID
	 * @return built url
	 */
	public static String buildS3Url(final String appkey, final String dir, final String filePath, final String uuid) {
		// Produces base/app_key/{appkey}/[{dir}/]{filePath}?uuid={uuid}; for example appkey
		// "k", dir null, path "a.json" and id "s" give .../app_key/k/a.json?uuid=s.
		StringBuffer sb = new StringBuffer();
		sb.append("https://s3-ap-northeast-1.amazonaws.com/manager-v2-s3/manager_v2/");
		sb.append("app_key");
		sb.append("/");
		sb.append(appkey);
		sb.append("/");
		if (dir != null) {
			sb.append(dir);
			sb.append("/");
		}
		sb.append(filePath);
	    // UUIDをクエリに追加
	    sb.append("?uuid=");
	    sb.append(uuid);
		return resolveHost(sb.toString());
	}
	/**
	 * S3リクエストの署名をHmacSHA1で生成します。<br>
	 * 必要な値が揃っていない場合は空文字を返します。
	 * @param context アプリコンテキスト
	 * @param appkey アプリキー
	 * @param dir SDKで使用するs3のディレクトリ(nullの場合は省略)
	 * @param request_url リクエスト先のパス
	 * @param accessKeyId アクセスキーID
	 * @param signkey 鍵
	 * @param sessionToken セッションのトークン
	 * @param method GETか、POST
	 * @param httpDate リクエストのDateヘッダに送るRFC1123形式の日付
	 * @return Base64エンコードされた署名
	 */
	public static String signRequest(final Context context,
			final String appkey, final String dir, final String request_url,
			final String accessKeyId, final String signkey, final String sessionToken, final String method, final String httpDate) {
		// The string to sign is: method, empty Content-MD5, empty Content-Type, date, the
		// security-token header and the resource path, each separated by a newline, in that order.
		String stringToSign = "";
		String signature = "";
		String contentType = "";
		String contentMD5 = "";
		StringBuilder sb = new StringBuilder();
		sb.append(method);
		sb.append("\n");
		sb.append(contentMD5 + "\n");
		sb.append(contentType + "\n");
		// The signature is only valid together with this exact date value, so the caller passes the
		// one it sends as the request's Date header.
		sb.append(httpDate);
		sb.append("\n");
		sb.append("x-amz-security-token:");
		sb.append(sessionToken);
		sb.append("\n");
		// The signed path must match the request's path under the bucket, built the same way as
		// buildS3Url but without host and query.
		sb.append(buildResourcePath(dir, request_url, appkey));
		stringToSign = sb.toString();
		// If any credential is missing, an empty signature is returned with no error reported.
		if (sessionToken == null || signkey == null || accessKeyId == null) {
			return signature;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec key = new SecretKeySpec(signkey.getBytes(), mac.getAlgorithm());
			mac.init(key);
			// NO_WRAP keeps the value on one line, with no trailing newline, so it fits the header.
			signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes()), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.getMessage();
			Logger.trace();
			ErrorReporter.report(context, ExceptionConverter.wrap(nsae));
		} catch (InvalidKeyException ike) {
			ike.getMessage();
			Logger.trace();
			ErrorReporter.report(context, ExceptionConverter.wrap(ike));
		} catch (Exception exception) {
			ErrorReporter.report(context, ExceptionConverter.wrap(exception));
		}
		// If the MAC fails, the error is reported and an empty string is returned.
		return signature;
	}
	/**
	 * 署名対象となるURLのパスを構築します。
	 * @param dir SDKで使用するs3のディレクトリ(nullの場合は省略)
	 * @param url_with_params パラメータを付加された文字列
	 * @param appkey アプリキー
	 * @return urlのpathとパラメータを付加された文字列
	 */
	private static String buildResourcePath(final String dir, final String url_with_params, final String appkey) {
		StringBuffer sb = new StringBuffer();
		sb.append("/manager-v2-s3/manager_v2/");
		sb.append("app_key");
		sb.append("/");
		sb.append(appkey);
		sb.append("/");
		if (dir != null) {
			sb.append(dir);
			sb.append("/");
		}
		sb.append(url_with_params);
		return sb.toString();
	}
}
