/*
 * Holds the outcome of sendLogs: the row ids of posted chunks, the row ids of the failed chunk,
 * and a "true" or "false" status. The lists are stored and returned as passed, not copied.
 */
package jp.evvetro.android.obfuscated.network;

import java.util.List;

public final class UploadResult {
	private List<Long> sentIds;
	private List<Long> unsentIds;
	private String status;

	public UploadResult(List<Long> sentIds, List<Long> unsentIds, String status) {
		this.sentIds = sentIds;
		this.unsentIds = unsentIds;
		this.status = status;
	}

	public List<Long> getSentIds() {
		return sentIds;
	}

	public List<Long> getUnsentIds() {
		return unsentIds;
	}

	public String getStatus() {
		return status;
	}
}
