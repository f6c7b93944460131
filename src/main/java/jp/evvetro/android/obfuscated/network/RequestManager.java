/*
 * Runs pending-log sends on a single background thread and makes callers wait for the outcome as a
 * string. getInstance keeps one shared instance and swaps in the latest context. request and
 * requestWithLogId submit a task that checks connectivity and then asks FeedbackTask to send, and
 * they block on its Future. Because the pool has one thread, sends from several callers run one
 * after another.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.tasks.FeedbackTask;

import org.json.JSONObject;

public final class RequestManager {

	private static RequestManager mSelf;
	/**
	 * Guards creation of the singleton and replacement of its context.
	 */
	private static Object mLock = new Object();
	/**
	 * Static and recreated whenever it is null or shut down, so a shut-down pool is replaced at
	 * the next request instead of rejecting the task.
	 */
	private static ExecutorService mExecutor = null;

	public Context mContext;
	public long lastUpdated = 0;

	private RequestManager(Context context) {
		mContext = context;
		mExecutor = Executors.newFixedThreadPool(1);
	}

	public static RequestManager getInstance(Context context) {
		synchronized (mLock) {
			if (mSelf == null) {
				mSelf = new RequestManager(context);
			} else {
				// An existing instance keeps its executor but takes the new context; tasks read
				// mContext when they run, so a queued task may see the newer context.
				mSelf.mContext = context;
			}
			return mSelf;
		}
	}

	public final String request(final String sendLogType) {
		return requestWithLogId(sendLogType, -1);
	}

	/**
	 * Blocks the caller until the send finishes. A negative log id is passed on as -1. Returns ""
	 * if the task throws or the wait is interrupted.
	 */
	public final String requestWithLogId(final String sendLogType, final long sendLogId) {
		if (mExecutor == null || mExecutor.isShutdown()) {
			mExecutor = Executors.newFixedThreadPool(1);
		}

		Callable<String> callable = new Callable<String>() {
			public String call() throws Exception {
				String sendStatus = "";
				// Without a network, the task returns a JSON string with status_code 10001 instead
				// of trying to send.
				if (!NetworkHelper.isNetworkConnected(mContext)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("status_code", "10001");
					jsonObject.put("message", "network is disconnected");
					sendStatus = jsonObject.toString();
				} else {
					boolean result;
					FeedbackTask feedbackTask = new FeedbackTask();
					if (0 <= sendLogId) {
						result = feedbackTask.sendPendingLogs(mContext, sendLogType, sendLogId);
					} else {
						result = feedbackTask.sendPendingLogs(mContext, sendLogType, -1L);
					}
					// A connected send yields REQUEST_OK or REQUEST_NG from the boolean that
					// FeedbackTask returns.
					sendStatus = result ? "REQUEST_OK" : "REQUEST_NG";
				}
				return sendStatus;
			}
		};

		String result = "";
		Future<String> future = mExecutor.submit(callable);
		try {
			// get() waits with no timeout, so the calling thread stays blocked for the whole send,
			// including any queued sends ahead of it.
			result = future.get();
		} catch (InterruptedException e) {
			new StringBuilder("InterruptedException").append(e.getMessage()).toString();
			Logger.logException();
			ErrorReporter.report(mContext, ExceptionConverter.wrap(e), null);
		} catch (ExecutionException e) {
			new StringBuilder("ExecutionException").append(e.getMessage()).toString();
			Logger.logException();
			ErrorReporter.report(mContext, ExceptionConverter.wrap(e), null);
		} catch (Exception e) {
			ErrorReporter.report(mContext, ExceptionConverter.wrap(e), null);
		}
		return result;
	}
}
