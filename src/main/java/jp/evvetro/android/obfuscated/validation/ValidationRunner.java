/*
 * Runs a handler's validator on a value and reports the outcome as a boolean, passing any error to
 * the handler's callback.
 */
package jp.evvetro.android.obfuscated.validation;

import android.content.Context;

import jp.evvetro.android.obfuscated.handlers.ValidationHandler;
import jp.evvetro.android.obfuscated.exception.SdkException;

public final class ValidationRunner
{
    public static boolean validate(Context context, ValidationHandler handler, Object value)
    {
        // A null context or handler fails without calling anything. The context is otherwise
        // unused.
        if (context == null) {
            return false;
        }
        if (handler == null) {
            return false;
        }
        SdkException error = handler.getValidator().validate(value);
        if (error == null) {
            return true;
        }
        handler.handle(error);
        return false;
    }
}
