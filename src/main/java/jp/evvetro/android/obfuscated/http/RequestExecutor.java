/*
 * Performs one HTTP exchange over HttpURLConnection and turns most outcomes into a string: the
 * body on 200, or a JSON object with status_code and message otherwise. For a GET with a
 * Last-Modified key it first sends a HEAD probe, and when the server's Last-Modified equals the
 * stored value it skips the download and returns status 204. A 200 reply updates serverTime from
 * the Date header and records the new Last-Modified. serverTime lives per instance, so it must be
 * read from the same instance after the request.
 */
package jp.evvetro.android.obfuscated.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLConnectionを生成し、サーバーとの通信を行う機能を持つクラスです。
 */
public final class RequestExecutor {
	/** serverDate */
	private long serverTime = 0;
	/**
	 * serverDate
	 * @return serverDate
	 */
	public final long getServerTime() {
		// 0 until a 200 reply with a positive Date header; otherwise epoch milliseconds as
		// returned by getDate.
		return serverTime;
	}
	/**
	 * コンストラクタ
	 */
	public RequestExecutor() {
	}
    /**
     * GETリクエスト<br>
     * リクエストを行うmainです。
     * @param params GETのパラメータ
     * @param requestURL リクエストを行うURL
     * @param lastModified last-modifiedの保存キー
     * @param header HEADリクエストのHTTPヘッダ
     * @return レスポンスJSON文字列
     * @throws IOException 通信中のエラーにより発生
     */
    public final String executeGet(final Context context, final ArrayList<Pair<String, String>> params, final String requestURL, final String lastModified, final ArrayList<Pair<String, String>> header) throws IOException {
        // The header list reaches only the HEAD probe, which is sent only when lastModified is
        // non-empty.
        return this.execute(context, params, null, requestURL, "GET", lastModified, header);
    }
    /**
     * POSTリクエスト<br>
     * リクエストを行うmainです。
     * @param bodyParams POSTで送信するパラメータ
     * @param requestURL リクエストを行うURL
     * @return サーバーからのレスポンスJSON文字列
     * @throws IOException 通信中のエラーにより発生
     */
    public final String executePost(final Context context, final ArrayList<String> bodyParams, final String requestURL) throws IOException {
    	// POST skips the Last-Modified check and sends no extra headers.
    	return this.execute(context, null, bodyParams, requestURL, "POST", null, null);
    }
    /**
     * リクエストを行います。
     * @param getparams GET時のパラメータ
     * @param postparams POST時のパラメータ
     * @param requestURL リクエストを行うURL
     * @param method 通信のメソッド(GETかPOST）
     * @param lastModified last-modifiedの保存キー
     * @param header HEADリクエストのHTTPヘッダ
     * @return レスポンスJSON文字列
     * @throws IOException 通信中のエラーにより発生
     */
    private String execute(final Context context, final ArrayList<Pair<String, String>> getparams, final ArrayList<String> postparams, final String requestURL, final String method, final String lastModified, final ArrayList<Pair<String, String>> header)
                                                                                                                                                                                            throws IOException {
		String response = "";
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		try {
			URL url = new URL(requestURL);
			//Get
			if ("GET".equalsIgnoreCase(method)) {
				if (!TextUtils.isEmpty(lastModified)) {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("HEAD");
					// Timeouts are in milliseconds: 6000 * 10 = 60000, so 60 seconds each for
					// connecting and reading.
					urlConnection.setConnectTimeout(6000 * 10);
					urlConnection.setReadTimeout(6000 * 10);
					if (header != null) {
						//リクエストヘッダ
						for (Pair<String, String> p : header) {
							urlConnection.setRequestProperty(p.first, p.second);
						}
					}	
					urlConnection.connect();
					// 200 OKのときだけ処理をする
					if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
						// A non-200 probe ends the call here with its status and any error body;
						// no GET follows.
						JSONObject error_json = new JSONObject();
						// A HEAD reply has no body, so there may be no error stream to read.
						InputStream errorStream = urlConnection.getErrorStream();
						br = new BufferedReader(new InputStreamReader(null != errorStream ? errorStream : new ByteArrayInputStream(new byte[0]), "utf-8"));
						sb = new StringBuffer();
						String line;
						while (null != (line = br.readLine())) {
							sb.append(line);
						}
						error_json.put("status_code", urlConnection.getResponseCode());
						error_json.put("message", sb.toString());
						return error_json.toString();
					}
					long headerLastModified = urlConnection.getLastModified();
					// getLastModified gives 0 when the header is absent, so the comparison is
					// skipped and the full GET follows.
					if (0 < headerLastModified) {
						long sharedLastModified = PrefsHelper.getLong(context, "pp_logs_data", lastModified);
						// Example: stored 5000 and header 5000 return {"status_code":204}, and the
						// finally block disconnects the HEAD connection.
						if (headerLastModified == sharedLastModified) {
							JSONObject error_json = new JSONObject();
							error_json.put("status_code", 204);
							return error_json.toString();
						}
					}
					// HEAD用のコネクションを破棄
					urlConnection.disconnect();
				}
				// getparams are sent as request headers through setRequestProperty, not as a query
				// string; the URL is used exactly as passed.
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod(method);
				urlConnection.setConnectTimeout(6000 * 10);
				urlConnection.setReadTimeout(6000 * 10);
				if(getparams != null) {
					//リクエストパラメータ
					for(Pair<String, String> p: getparams) {
						urlConnection.setRequestProperty(p.first, p.second);
					}
				}
				urlConnection.connect();
			//Post
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod(method);
				urlConnection.setConnectTimeout(6000 * 10);
				urlConnection.setReadTimeout(6000 * 10);

				if (postparams != null) {
					urlConnection.setDoOutput(true);
					// Strings are written back to back with no separator or encoding, so the
					// caller supplies the finished body; with null postparams nothing is written
					// and getResponseCode below opens the connection.
					PrintStream p = new PrintStream(urlConnection.getOutputStream());
					for (String paramName: postparams) {
						p.print(paramName);
					}
					p.close();
				}
			}
			if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
				long headerDate = urlConnection.getDate();
				StringBuilder lsb = new StringBuilder("#### PPRequestExecutor startExecute mHeaderServerTime:");
				lsb.append(headerDate);
				lsb.toString();
				Logger.info();
				//日付が取得できない時は0が返る。
				if (0 < headerDate) {
					// A missing Date header (0) leaves the previous value in place.
					serverTime = headerDate;
				}
				in = urlConnection.getInputStream();
				if (urlConnection.getRequestMethod().equalsIgnoreCase("GET")) {
					// Every GET body is read through GZIPInputStream, so a 200 GET reply must be
					// gzip-compressed; otherwise the constructor throws an IOException that is
					// rethrown below.
					GZIPInputStream gzStream = new GZIPInputStream(in);
					br = new BufferedReader(new InputStreamReader(gzStream, "utf-8"));
				} else {
					br = new BufferedReader(new InputStreamReader(in, "utf-8"));
				}
				sb = new StringBuffer();
				String line;
				while (null != (line = br.readLine())) {
					sb.append(line);
				}
				response = sb.toString();
				// Passes the reply's Last-Modified to LogStore under the caller's key, the key the
				// HEAD probe looks up on later calls.
				if (!TextUtils.isEmpty(lastModified)) {
					LogStore.setLastModified(context, lastModified, urlConnection.getLastModified());
				}
			//Error時のステータスコードを出力に追加。
			} else {
				JSONObject error_json = new JSONObject();
				//エラーの原因を知るためにErrorStreamをバッファリング
				// A reply without a body, such as 204 or 304, has no error stream.
				InputStream errorStream = urlConnection.getErrorStream();
				br = new BufferedReader(new InputStreamReader(null != errorStream ? errorStream : new ByteArrayInputStream(new byte[0]), "utf-8"));
				sb = new StringBuffer();
				String line;
				while (null != (line = br.readLine())) {
					sb.append(line);
				}
				error_json.put("status_code", urlConnection.getResponseCode());
				error_json.put("message", sb.toString());
				response = error_json.toString();
			}
		} catch (UnknownHostException e) {
			// Thrown before response is assigned, so an unknown host yields the empty string
			// rather than an exception.
			e.getMessage();
			Logger.trace();
			return response;
		} catch (IOException e) {
			Logger.trace();
			// Other I/O failures, including a malformed URL, propagate to the caller after the
			// finally block runs.
			throw e;
		} catch (JSONException e) {
			// A JSON failure falls through and returns whatever response held, possibly "".
			Logger.trace();
		} finally {
			try {
				// urlConnection is still null when new URL fails; the NullPointerException handler
				// absorbs that case.
				urlConnection.disconnect();
				if (in != null) {
					in.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.getMessage();
				Logger.trace();
			} catch (NullPointerException e) {
				e.getMessage();
				Logger.trace();
			}
		}
		return response;
    }
}
