/*
 * Builds the PPUUID check: a string validator created with InternalDataException's class name,
 * whose accepted form is the UUID pattern shared with UuidValidationHandler. Failures go to the
 * logger's error log.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;
import jp.evvetro.android.obfuscated.exception.InternalDataException;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.handlers.UuidValidationHandler;

/**
 * PPUUIDチェック用のStringValidatorを生成するFactoryクラス<br>
 * Same rule as the SDK's UuidValidationHandler for the same id and file.
 */
public class PPLoggerPPUUIDValidatorFactory extends PPLoggerAbstValidatorFactory {

    /**
     * PPUUIDチェックのインスタンスを生成します
     *
     * @return StringValidatorのインスタンス
     */
    @Override
    public PPLoggerAbstDataValidator validator() {
        PPLoggerStringValidator stringValidator = new PPLoggerStringValidator(InternalDataException.class.getName());
        // Reusing the handler's pattern keeps this check identical to the SDK's own check.
        stringValidator.setStringPattern(UuidValidationHandler.UUID_PATTERN);
        return stringValidator;
    }

    /**
     * 失敗をエラーログに記録します
     */
    @Override
    public void logGenerator(Context context, SdkException exception) {
        // generateErrorLog returns at once for a null context or exception, and it never throws.
        PPLoggerErrorLogTask.generateErrorLog(context, exception);
    }
}
