/*
 * Holds the single error number 7200, which ExceptionConverter.wrap assigns when the thrown class
 * is exactly android.os.DeadObjectException.
 */
package jp.evvetro.android.obfuscated.errorcode;

/***
 * デッドオブジェクト関係のエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * DEAD_OBJECT_EXCEPTION: = 7200 DeadObjectExceptionに関係する例外発生<br>
 */
public enum DeadObjectErrorCode {
    DEAD_OBJECT_EXCEPTION(7200);

    private final int code;

    DeadObjectErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
