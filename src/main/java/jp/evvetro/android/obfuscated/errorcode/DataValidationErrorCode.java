/*
 * Validation error numbers 7001, 7002 and 7003, read through getCode. ServerApiException,
 * SdkInputException and InternalDataException each take one of them as their code.
 */
package jp.evvetro.android.obfuscated.errorcode;

/**
 * データの検証に関するエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * SERVER_DATA_VALIDATE_EXCEPTION: = 7001 サーバAPI関連の例外発生<br>
 * SDK_INPUT_DATA_VALIDATE_EXCEPTION: = 7002 SDK入力値関連の例外発生<br>
 * INTERNAL_DATA_VALIDATE_EXCEPTION: = 7003 内部データ値関連の例外発生<br>
 */
public enum DataValidationErrorCode {
    SERVER_DATA_VALIDATE_EXCEPTION(7001),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(7002),
    INTERNAL_DATA_VALIDATE_EXCEPTION(7003);

    private final int code;

    DataValidationErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
