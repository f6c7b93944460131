package jp.evvetro.android.obfuscated.model;

import java.util.ArrayList;

/**
 * Row of session_data. A plain holder that is not a BaseEntity and is not Serializable, so it has
 * none of the shared row columns.
 */
public final class SessionRecord {
    public String typeKey;
    /**
     * Nothing here fills relatedTypeKeys, so it stays null until it is set.
     */
    public ArrayList<String> relatedTypeKeys;
    public String lastUpdateTime;
    public int type;
    public String startTime;
    public String sessionId;
    public boolean tagged;
}
