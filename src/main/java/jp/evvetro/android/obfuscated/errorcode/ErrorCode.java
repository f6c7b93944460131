/*
 * General error numbers 7900 to 7903. ExceptionConverter.wrap picks IO_EXCEPTION,
 * RUNTIME_EXCEPTION or ERROR by exact class name, and falls back to EXCEPTION (7902) for unmatched
 * or null input.
 */
package jp.evvetro.android.obfuscated.errorcode;

/**
 * SDKの共通的なエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * IO_EXCEPTION：        7900 = Input/Output処理に関係する例外発生<br>
 * RUNTIME_EXCEPTION：   7901 = RuntimeExceptionに関係する例外発生<br>
 * EXCEPTION：           7902 = 7900 ～発生の例外を除く、Exceptionを継承している例外発生<br>
 * ERROR：               7903 = ThrowableErrorを継承している例外発生<br>
 */
public enum ErrorCode {
    IO_EXCEPTION(7900),
    RUNTIME_EXCEPTION(7901),
    EXCEPTION(7902),
    ERROR(7903);

    private final int code;

    ErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
