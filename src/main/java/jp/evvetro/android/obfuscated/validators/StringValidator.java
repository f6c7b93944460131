/*
 * Checks that a value is a string that meets the null, empty, length and regular-expression rules.
 * It returns the first failure as a named SdkException, or null when the value passes. The checks
 * run in that order, and a failure stops the rest. Any other throwable raised on the way, such as
 * an invalid pattern, is also wrapped with the validator's name instead of being thrown.
 */
package jp.evvetro.android.obfuscated.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;

public final class StringValidator
    extends ValueValidator
{
    /**
     * Exact length required when the length check is on.
     */
    private int length;
    private boolean emptyAllowed;
    private String pattern;
    private boolean lengthCheck;
    
    {
        // Empty strings are rejected and the length check is off unless these are changed.
        emptyAllowed = false;
        lengthCheck = false;
    }
    
    /**
     * A value that is not a string turns the cast failure into a named error, which validate then
     * returns.
     */
    private String toStringValue(Object value)
        throws SdkException
    {
        try {
            return (String) value;
        }
        catch (ClassCastException e) {
            throw ExceptionConverter.wrapNamed(e, name);
        }
    }
    
    public StringValidator(String name)
    {
        super(name);
    }
    
    public final void setPattern(String pattern)
    {
        this.pattern = pattern;
    }
    
    @Override
    public final SdkException validate(Object value)
    {
        SdkException error = null;
        
        try {
            // Null fails unless the base class allows it. An allowed null passes without further
            // checks.
            if ((nullAllowed != true) && (value == null)) {
                throw nullError();
            }
            if (value == null) {
                return null;
            }
            String strValue = toStringValue(value);
            if ((emptyAllowed != true) && (strValue.length() == 0)) {
                SdkException emptyError = ExceptionConverter.wrapNamed(new IndexOutOfBoundsException(
                        strValue.getClass().getName() + " is Empty."), name);
                
                // Unlike the other failures, this one is returned directly instead of being thrown
                // into the catch, and the result is the same.
                return emptyError;
            }

            StringBuilder message = new StringBuilder("");
            if ((lengthCheck == true) && (strValue.length() != length)) {
                message.append(strValue.getClass().getName());
                message.append(" (Length:");
                message.append(strValue.length());
                message.append(") is not the length of the assumed.");
                throw ExceptionConverter.wrapNamed(new IndexOutOfBoundsException(message.toString()), name);
            }

            if (pattern != null) {
                if (strValue == null) {
                    throw nullError();
                }
                // The pattern is compiled on every call and must match the whole string, so
                // "[0-9]+" accepts "123" but not "a123".
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(strValue);
                if (!m.matches()) {
                    StringBuilder msg = new StringBuilder("");
                    msg.append(strValue);
                    msg.append(" (Class:");
                    msg.append(strValue.getClass().getName());
                    msg.append(") pattern mismatch.");
                    throw ExceptionConverter.wrapNamed(new PatternSyntaxException(msg.toString(), pattern, 0), name);
                }
            }
        }
        catch (SdkException e) {
            error = e;
        }
        catch (Throwable tr) {
            // Pattern compile errors and other runtime failures land here.
            error = ExceptionConverter.wrapNamed(tr, name);
        }
        
        return error;
    }
}
