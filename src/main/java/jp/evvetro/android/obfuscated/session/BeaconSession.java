/*
 * Holds one line of the tag session file as four immutable strings, set once by the constructor
 * and only read through the getters.
 */
package jp.evvetro.android.obfuscated.session;

/**
 * ビーコンタグセッションクラス（pp_t_session.txt の1行）
 *
 */
public final class BeaconSession {
	private final String tagId;
	/**
	 * Comma-joined beacon IDs; "" when the line has none, never null.
	 */
	private final String beaconIds;
	private final String sessionId;
	private final String startTime;

	/**
	 * Stores the arguments unchanged; nothing here turns a null beaconIds into "", so the rule on
	 * that field is the caller's to keep.
	 */
	public BeaconSession(String tagId, String beaconIds, String sessionId, String startTime) {
		this.tagId = tagId;
		this.beaconIds = beaconIds;
		this.sessionId = sessionId;
		this.startTime = startTime;
	}

	public final String getTagId() {
		return tagId;
	}

	public final String getBeaconIds() {
		return beaconIds;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final String getStartTime() {
		return startTime;
	}
}
