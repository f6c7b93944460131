/*
 * Holds 7500, which ExceptionConverter.wrap assigns only to an exact
 * java.io.FileNotFoundException, not to other IOException types.
 */
package jp.evvetro.android.obfuscated.errorcode;

/***
 * ファイル関係のエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * FILE_EXCEPTION = 7500 入出力関係の例外発生<br>
 */
public enum FileErrorCode {
    FILE_EXCEPTION(7500);

    private final int code;

    FileErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
