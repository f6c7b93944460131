/*
 * Turns any Throwable into an SdkException carrying a numeric code from the errorcode enums. wrap
 * chooses the code by exact class name, so a subclass does not inherit its parent's code. For
 * example, android.database.sqlite.SQLiteException gets 7902, not 7100, and
 * IllegalArgumentException gets 7902, not 7901. wrapNamed instead picks a validation subclass by
 * its fully qualified name and falls back to wrap when no name is given.
 */
package jp.evvetro.android.obfuscated.exception;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.evvetro.android.obfuscated.errorcode.DatabaseErrorCode;
import jp.evvetro.android.obfuscated.errorcode.DeadObjectErrorCode;
import jp.evvetro.android.obfuscated.errorcode.ErrorCode;
import jp.evvetro.android.obfuscated.errorcode.FileErrorCode;
import jp.evvetro.android.obfuscated.errorcode.MemoryErrorCode;
import jp.evvetro.android.obfuscated.errorcode.NetworkErrorCode;

public final class ExceptionConverter {

    public static SdkException wrap(final Throwable t) {
        SdkException wrappedSdkException;
        // A null input yields code 7902 with a fixed message and no cause.
        if (t == null) {
            wrappedSdkException = new SdkException("Exception is Null.", ErrorCode.EXCEPTION.getCode());
        } else {
            final int errorCode;
            // Comparison uses the name string, not instanceof. A class matching none of these
            // names, including every unlisted subclass of a listed one, gets 7902.
            final String className = t.getClass().getName();
            if (className.equals(SQLException.class.getName())) {
                errorCode = DatabaseErrorCode.SQL_EXCEPTION.getCode();
            } else if (className.equals(RuntimeException.class.getName())) {
                errorCode = ErrorCode.RUNTIME_EXCEPTION.getCode();
            } else if (className.equals(DeadObjectException.class.getName())) {
                errorCode = DeadObjectErrorCode.DEAD_OBJECT_EXCEPTION.getCode();
            } else if (className.equals(SSLException.class.getName())) {
                errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
            } else if (className.equals(SocketException.class.getName())) {
                errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
            } else if (className.equals(SocketTimeoutException.class.getName())) {
                errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
            } else if (className.equals(TimeoutException.class.getName())) {
                errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
            } else if (className.equals(FileNotFoundException.class.getName())) {
                errorCode = FileErrorCode.FILE_EXCEPTION.getCode();
            } else if (className.equals(IOException.class.getName())) {
                errorCode = ErrorCode.IO_EXCEPTION.getCode();
            } else if (className.equals(Exception.class.getName())) {
                errorCode = ErrorCode.EXCEPTION.getCode();
            } else if (className.equals(OutOfMemoryError.class.getName())) {
                errorCode = MemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.getCode();
            } else if (className.equals(Error.class.getName())) {
                errorCode = ErrorCode.ERROR.getCode();
            } else {
                errorCode = ErrorCode.EXCEPTION.getCode();
            }
            String message;
            // A null or empty message is replaced with fixed text, so the wrapped exception never
            // carries an empty message.
            if (TextUtils.isEmpty(t.getMessage())) {
                message = "Error Message is Null or Empty.";
            } else {
                message = t.getMessage();
            }
            // The three-argument constructor records t's class name, so toString reports the
            // original type, for example java.net.SocketException followed by its message.
            wrappedSdkException = new SdkException(message, t, errorCode);
        }
        return wrappedSdkException;
    }

    /**
     * A null t gives code 7902 with errorName in the message, printed as null when absent. A null
     * or empty errorName defers to wrap. The fully qualified name of one of the three validation
     * subclasses builds that subclass around t; any other name gives 7902 with the name in the
     * message.
     */
    public static SdkException wrapNamed(final Throwable t, final String errorName) {
        SdkException wrappedSdkException;
        if (t == null) {
            wrappedSdkException = new SdkException("Exception is Null(errorName:" + errorName + ").", ErrorCode.EXCEPTION.getCode());
        } else {
            if (TextUtils.isEmpty(errorName)) {
                wrappedSdkException = wrap(t);
            } else {
                if (errorName.equals(InternalDataException.class.getName())) {
                    wrappedSdkException = new InternalDataException(t);
                } else if (errorName.equals(SdkInputException.class.getName())) {
                    wrappedSdkException = new SdkInputException(t);
                } else if (errorName.equals(ServerApiException.class.getName())) {
                    wrappedSdkException = new ServerApiException(t);
                } else {
                    wrappedSdkException = new SdkException("Error Name is different(errorName:" + errorName + ").", t, ErrorCode.EXCEPTION.getCode());
                }
            }
        }
        return wrappedSdkException;
    }
}
