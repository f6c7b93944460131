/*
 * Holds one line of the beacon session file: its parsed beacon key, session ID, start time and
 * last update time, plus the line text itself, all fixed at construction and exposed read-only.
 */
package jp.evvetro.android.obfuscated.session;

/**
 * ビーコンセッションクラス（pp_session.txt の1行）
 *
 */
public final class BeaconSessionInfo {
	/**
	 * ビーコンID（[UUID]_[Major]_[Minor] または製品No.）
	 */
	private final String key;
	private final String sessionId;
	private final String startTime;
	private final String lastUpdateTime;
	/**
	 * The stored line without its line terminator.
	 */
	private final String line;

	/**
	 * No check ties line to the other four values; a caller that builds an instance from parts
	 * must keep them consistent.
	 */
	public BeaconSessionInfo(String key, String sessionId, String startTime, String lastUpdateTime, String line) {
		this.key = key;
		this.sessionId = sessionId;
		this.startTime = startTime;
		this.lastUpdateTime = lastUpdateTime;
		this.line = line;
	}

	public final String getKey() {
		return key;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final String getStartTime() {
		return startTime;
	}

	public final String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public final String getLine() {
		return line;
	}
}
