package jp.evvetro.android.obfuscated.model;

import java.util.ArrayList;

/**
 * Plain holder that is not a BaseEntity and is not Serializable, so it has no row columns.
 */
public final class SdkState {
    public String name;
    public ArrayList<String> values;
    public String token;
    public int code;
    public String key;
    public String value;
    public boolean enabled;
}
