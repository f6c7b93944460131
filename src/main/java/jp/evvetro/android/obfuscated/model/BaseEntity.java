/*
 * Serializable base for the stored records, holding a row id plus the flag, source and timestamp
 * values that parallel the shared _id and sync columns.
 */
package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {
    private static final long serialVersionUID = 8941773703749238933L;

    /** 固有ID */
    public int rowId;

    /** 除外フラグ */
    public int ngFlag;

    /** 更新元 */
    public String updateClass;

    /** 作成日時 */
    public String createdAt;

    /** 最終更新日時 */
    public String modifiedAt;
}
