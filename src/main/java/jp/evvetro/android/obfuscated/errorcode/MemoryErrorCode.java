/*
 * Holds 7300, which ExceptionConverter.wrap assigns when the class is exactly OutOfMemoryError;
 * other Error subclasses fall back to 7902.
 */
package jp.evvetro.android.obfuscated.errorcode;

/**
 * 端末のメモリ関係のエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * OUT_OF_MEMORY_EXCEPTION: = 7300 OutOfMemoryErrorに関係する例外発生<br>
 */
public enum MemoryErrorCode {
    OUT_OF_MEMORY_EXCEPTION(7300);

    private final int code;

    MemoryErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
