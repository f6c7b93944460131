/*
 * Validation exception with code 7002. Given a cause, it puts a fixed prefix before the cause's
 * message and takes the cause's class name for toString; a null cause throws NullPointerException.
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidationErrorCode;

public class SdkInputException extends SdkException {

    public SdkInputException() {
        super("PPSDKInputException", DataValidationErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public SdkInputException(final Throwable cause) {
        super("PPSDKInputException: " + cause.getMessage(), cause, DataValidationErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
        this.setClassName(cause.getClass().getName());
    }
}
