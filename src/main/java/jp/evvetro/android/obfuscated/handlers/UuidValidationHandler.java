package jp.evvetro.android.obfuscated.handlers;

import jp.evvetro.android.obfuscated.exception.InternalDataException;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.validators.StringValidator;
import jp.evvetro.android.obfuscated.validators.ValueValidator;

/**
 * Validates the device UUID kept in preferences or on external storage. Absent, empty or
 * malformed ids are rejected, so CredentialStore falls back to the next source.
 */
public class UuidValidationHandler
    extends ValidationHandler
{
    /**
     * The form UUID.randomUUID().toString() gives: 36 characters, lower-case hex in 8-4-4-4-12
     * groups.
     */
    public static final String UUID_PATTERN =
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$";
    
    @Override
    public ValueValidator getValidator()
    {
        // A new validator is built on every call, with the exception class name passed as given.
        StringValidator validator = new StringValidator(InternalDataException.class.getName());
        // The pattern is anchored and lower-case only, so an upper-case UUID string is rejected.
        validator.setPattern(UUID_PATTERN);
        return validator;
    }
    
    /**
     * No Context is given here, so a rejected id is only logged.
     */
    @Override
    public void handle(SdkException error)
    {
        // The error is neither rethrown nor reported.
        Logger.logError();
    }
}
