/*
 * Pairs a value validator with a callback that receives the error when validation fails.
 */
package jp.evvetro.android.obfuscated.handlers;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.validators.ValueValidator;

public abstract class ValidationHandler
{
    public abstract ValueValidator getValidator();
    
    public abstract void handle(SdkException error);
}
