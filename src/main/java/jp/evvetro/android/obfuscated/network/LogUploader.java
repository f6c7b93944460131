/*
 * Uploads stored report records to the log endpoint in text chunks and tells the caller which row
 * ids were accepted. sendLogs joins each record's encoded URL into newline-separated bodies and
 * starts a new chunk once a body passes 100 KiB. It posts the chunks one at a time through postLog
 * and stops at the first failed chunk. The returned UploadResult lists sent and unsent row ids
 * with a "true" or "false" status; when the debug flag is set, the sizes are also recorded in
 * LogStore.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.prefs.LogStore;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.Logger;

public final class LogUploader {

	/**
	 * Returns null, not an empty result, when records is empty; a null list throws at the first
	 * isEmpty call.
	 */
	public static UploadResult sendLogs(Context context, List<ReportBase> records, String logType)
			throws IOException, NullPointerException {
		if (records.isEmpty()) {
			return null;
		}
		StringBuilder logs = new StringBuilder();

		List<List<Long>> uploadRowsList = new ArrayList<List<Long>>();
		List<String> dataList = new ArrayList<String>();
		List<Long> uploadRows = new ArrayList<Long>();
		List<Long> sentRows = new ArrayList<Long>();
		List<Long> unSentRows = new ArrayList<Long>();

		for (ReportBase report : records) {
			// Every row id joins the current chunk even when its encoded URL is null or empty, so
			// such rows are reported together with that chunk.
			uploadRows.add((long) report.rowId);

			String data = report.encodedUrl;
			if (data != null && 0 < data.length()) {
				// The first character of each encoded URL is dropped before the rest is appended
				// as one line.
				logs.append(data.substring(1));
				logs.append("\n");
			}

			// Start a new chunk once the collected body exceeds 100 KiB
			if (102400L < logs.length()) {
				// The size check runs after appending, so a chunk includes the record that crossed
				// the limit and can exceed 102400 characters.
				dataList.add(logs.toString());
				uploadRowsList.add(uploadRows);
				uploadRows = new ArrayList<Long>();
				logs = new StringBuilder();
			}
		}

		// Tail rows are kept only if the remaining body is non-empty; tail rows whose URLs were
		// all empty end up in neither list of the result.
		if (0 < logs.length() && 0 < uploadRows.size()) {
			dataList.add(logs.toString());
			uploadRowsList.add(uploadRows);
		}

		String status = "false";
		boolean result = false;
		int sendSize = 0;
		for (int n = 0; n < dataList.size(); n++) {
			String data = dataList.get(n);
			result = postLog(data);
			// On failure, only this chunk's rows become unsent and the loop stops, so rows of any
			// later chunks appear in neither list.
			if (!result) {
				unSentRows.addAll(uploadRowsList.get(n));
				status = "false";
				break;
			}

			sentRows.addAll(uploadRowsList.get(n));
			// sendSize counts the characters of accepted chunks only.
			sendSize += data.length();
			status = "true";
		}

		if (AppMetaData.isDebugSendLogHistory(context)) {
			int rawSize = 0;
			for (String log : dataList) {
				rawSize += log.length();
			}
			// The second figure is the characters of all chunks minus the accepted ones. The flag
			// is true when the last post failed or no chunk was posted at all.
			LogStore.appendSendLogSize(context, sendSize, (rawSize - sendSize), logType, !result);
		}
		return new UploadResult(sentRows, unSentRows, status);
	}

	/**
	 * Posts one chunk body and returns true only on HTTP 200; any other status or any exception
	 * gives false, and a connection that was opened is disconnected in finally.
	 */
	private static boolean postLog(String data) {
		HttpURLConnection httpUrlConnection = null;
		boolean result = false;
		try {
			URL url = new URL(UrlSigner.resolveHost("https://r.sdk-logs.example/log/"));
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(65000);
			httpUrlConnection.setReadTimeout(65000);
			httpUrlConnection.setDoOutput(true);
			// -1 makes HttpURLConnection use its default chunk length, so the body streams without
			// a Content-Length header.
			httpUrlConnection.setChunkedStreamingMode(-1);
			httpUrlConnection.setRequestProperty("Content-type", "text/plain");
			PrintStream printStream = new PrintStream(httpUrlConnection.getOutputStream());
			printStream.print(data);
			printStream.close();
			int responseCode = httpUrlConnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				result = true;
			} else {
				result = false;
			}
		} catch (UnknownHostException e) {
			e.getMessage();
			Logger.logException();
		} catch (IOException e) {
			e.getMessage();
			Logger.logException();
		} catch (Exception e) {
		} finally {
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		return result;
	}

}
