/*
 * Holds the single database error number 7100, which ExceptionConverter.wrap assigns when the
 * thrown class is exactly android.database.SQLException.
 */
package jp.evvetro.android.obfuscated.errorcode;

/**
 * データベース関係のエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * SQL_EXCEPTION: = 7100 SQLExceptionに関係する例外発生<br>
 */
public enum DatabaseErrorCode {
    SQL_EXCEPTION(7100);

    private final int code;

    DatabaseErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
