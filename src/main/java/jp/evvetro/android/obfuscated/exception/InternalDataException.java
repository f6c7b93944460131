/*
 * Validation exception with code 7003. Its cause constructor prefixes the cause's message, shown
 * as the text null when absent, and reports the cause's class name from toString.
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidationErrorCode;

public class InternalDataException extends SdkException {

    public InternalDataException() {
        super("PPInternalDataException", DataValidationErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public InternalDataException(final Throwable cause) {
        super("PPInternalDataException: " + cause.getMessage(), cause, DataValidationErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
        this.setClassName(cause.getClass().getName());
    }
}
