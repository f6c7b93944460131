/*
 * A generic record of three strings, type, key and value, on top of the shared base fields.
 */
package jp.evvetro.android.obfuscated.model;

public final class StringRecord extends BaseEntity {
    private static final long serialVersionUID = -4765582531554269572L;

    /** タイプクラス変数 */
    public String type;

    /** キークラス変数 */
    public String key;

    /** 値クラス変数 */
    public String value;
}
