/*
 * Base for validators that check one value and return an error instead of throwing. Each carries a
 * name used to tag its errors, and null is rejected by default.
 */
package jp.evvetro.android.obfuscated.validators;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;

public abstract class ValueValidator
{
    protected String name;
    protected boolean nullAllowed;
    
    {
        nullAllowed = false;
    }
    
    public ValueValidator(String name)
    {
        this.name = name;
    }
    
    public abstract SdkException validate(Object value);
    
    protected final SdkException nullError()
    {
        return ExceptionConverter.wrapNamed(new NullPointerException("Parameter is Null object."),
                 name);
    }
}
