package jp.evvetro.android.obfuscated.geo;

/**
 * ジオエリアセッションクラス
 * 
 */
public class GeoSession {
	/**
	 * ジオエリアID
	 */
	private String areaId;
	/**
	 * ジオエリアセッションID
	 */
	private String sessionId;
	/**
	 * セッション開始時間
	 */
	private String startTime;
	/**
	 * 最終更新時間
	 */
	private String lastUpdateTime;
	
	/**
	 * セッションIDを取得する
	 * @return セッションID
	 */
	public final String getSessionId() {
		// Returns null until a setter or parseSession has filled it; updateSession uses this value
		// as the match text when rewriting the session file.
		return sessionId;
	}
	
	/**
	 * セッションIDを設定する
	 * @param sessionId セッションID
	 */
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * セッション開始時間を取得する
	 * @return セッション開始時間
	 */
	public final String getStartTime() {
		// Kept as a formatted string, not parsed; updateSession copies it unchanged so the start
		// time survives every update.
		return startTime;
	}

	/**
	 * セッション開始時間を設定する
	 * @param startTime セッション開始時間
	 */
	public final void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * 最終更新時間を設定する
	 * @param lastUpdateTime 最終更新時間
	 */
	public final void setLastUpdateTime(String lastUpdateTime) {
		// There is no getter, so the stored last update time is only written back, never read from
		// this class.
		this.lastUpdateTime = lastUpdateTime;
	}
	
	/**
	 * ジオエリアIDを取得する
	 * @return ジオエリアID
	 */
	public final String getAreaId() {
		return areaId;
	}
	
	/**
	 * ジオエリアIDを設定する
	 * @param areaId ジオエリアID
	 */
	public final void setAreaId(String areaId) {
		this.areaId = areaId;
	}
}
