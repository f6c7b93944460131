/*
 * Runs HTTP requests one at a time on a shared single-thread pool and returns each result to its
 * caller synchronously. getInstance keeps one instance and swaps in the latest Context, which a
 * task reads when it runs. Each request either yields a JSON error when offline or is delegated to
 * RequestExecutor, after which that executor's server time is copied into serverTime. Failures are
 * reported and become an empty string.
 */
package jp.evvetro.android.obfuscated.http;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

import org.json.JSONObject;

/**
 * ネットワークリクエストを管理するクラスです。
 *
 */
public final class NetworkManager {
	/**
	 * Guards creation so concurrent first calls build only one instance and one pool.
	 */
	private final static Object LOCK = new Object();
	/** このクラスのインスタンス */
	private static NetworkManager instance;
	/** context保持. */
	Context context;
	/** ネットワーク接続を行うスレッドプール. */
	private static ExecutorService executor = null;
	/** ヘッダーから取得した時刻. */
	long serverTime = 0;
	/**
	 * ヘッダーから取得した時刻を取得します。
	 * @return 取得した時刻
	 */
	public final long getServerTime() {
		// Holds the value from the last online request, which is 0 when that response was not 200
		// or had no positive Date header; offline results leave it unchanged.
		return serverTime;
	}
	/**
	 * コンストラクタ<br>
	 * 同時接続数1のスレッドプールを作成します。
	 * @param context アプリのコンテキスト
	 */
	private NetworkManager(Context context) {
		// Runs only under LOCK from getInstance; the pool it creates is static and shared with
		// requestWithURL and shutdown.
		this.context = context;
		// ネットワーク通信は同時に1つだけ処理します。
		executor = Executors.newFixedThreadPool(1);
	}
	/**
	 * インスタンスを取得します。
	 * @param context アプリのコンテキスト
	 * @return このクラスのインスタンス
	 */
	public static NetworkManager getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new NetworkManager(context);
			} else {
				// Tasks read this field when they run, so a queued request uses whichever Context
				// was set last.
				instance.context = context;
			}
			return instance;
		}
	}
	/**
	 * 指定されたURLへ通信を行います。
	 * @param getparams GET時のパラメータ
	 * @param postparams POST時のパラメータ
	 * @param targetUrl リクエストを行う対象のURL
	 * @param lastModified last-modifiedの保存キー
	 * @param headers 追加のHTTPヘッダ
	 * @return 通信結果のJSON文字列
	 * @throws IOException 通信中のエラーにより発生
	 */
	public final String requestWithURL(final ArrayList<Pair<String, String>> getparams,
									   final ArrayList<String> postparams,
									   final String targetUrl,
									   final String lastModified,
									   final ArrayList<Pair<String, String>> headers) throws IOException {
		// Recreates the single-thread pool after shutdown(), so a request made after shutdown
		// still runs instead of being rejected.
		if (executor == null || executor.isShutdown()) {
			// ネットワーク通信は同時に1つだけ処理します。
			executor = Executors.newFixedThreadPool(1);
		}
		// submit followed by get makes the call blocking: the single pool thread serializes all
		// callers while each waits for its own result.
		Future<String> future = executor.submit(
				new Callable<String>() {
					public final String call() throws Exception {
						String result;
						// Offline is reported as a JSON object with status_code and message rather
						// than an exception, so callers parse one format.
						if (!NetworkHelper.isNetworkConnected(context)) {
							JSONObject network_error = new JSONObject();
							network_error.put("status_code", "10001");
							network_error.put("message", "network is disconnected");
							result = network_error.toString();
						} else {
							RequestExecutor rq = new RequestExecutor();
							// Null postparams means GET with getparams, headers and the
							// Last-Modified key; otherwise POST, which receives none of those
							// three.
							if (postparams == null) {
								//リクエスト設定
								result = rq.executeGet(context, getparams, targetUrl, lastModified, headers);
							} else {
								//リクエスト設定
								result = rq.executePost(context, postparams, targetUrl);
							}
							//レスポンスヘッダーからサーバー時間を設定
							serverTime = rq.getServerTime();
							StringBuilder sb = new StringBuilder("PPNetworkManager requestWithURL serverTime:");
							sb.append(serverTime).append(" serverdate:").append(DateUtils.formatNow("yyyy/MM/dd HH:mm:ss"));
							sb.toString();
							Logger.info();
						}
						return result;
					}
				});
		String response = "";
		try {
			// An IOException thrown inside the task arrives as ExecutionException; every failure
			// is reported and leaves response as "", so callers see the empty string rather than
			// the declared IOException.
			response = future.get();
		} catch (InterruptedException e) {
			Logger.trace();
			ErrorReporter.report(context, ExceptionConverter.wrap(e));
		} catch (ExecutionException e) {
			Logger.trace();
			ErrorReporter.report(context, ExceptionConverter.wrap(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionConverter.wrap(e));
		}
		return response;
	}
    /**
     * 子スレッドを停止します。<br>
     */
    public static void shutdown() {
        // shutdown stops new work, then shutdownNow tries to interrupt the running request; the
        // next requestWithURL builds a fresh pool.
        executor.shutdown();
        executor.shutdownNow();
    }

}
