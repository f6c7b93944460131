/*
 * Validation exception with code 7001, built by wrapNamed when given this class's full name. A
 * wrapped cause supplies its message after a fixed prefix and its class name for toString.
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidationErrorCode;

public class ServerApiException extends SdkException {

    public ServerApiException() {
        super("PPServerAPIException", DataValidationErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public ServerApiException(final Throwable cause) {
        super("PPServerAPIException: " + cause.getMessage(), cause, DataValidationErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
        this.setClassName(cause.getClass().getName());
    }
}
