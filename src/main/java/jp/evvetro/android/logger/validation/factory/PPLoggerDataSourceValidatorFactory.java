/*
 * Supplies a string validator for one data-source name. It accepts null, and otherwise the pattern
 * admits only lower-case a–z and underscore; the star also lets an empty string match. Failures
 * carry SdkInputException's class name.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.SdkInputException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

/**
 * DataSource名チェック用のStringValidatorを生成するFactoryクラス
 * 許可文字 : a-z,_(アンダースコア)
 *
 */
public class PPLoggerDataSourceValidatorFactory extends PPLoggerAbstValidatorFactory {

    /**
     * DataSourceチェックのインスタンスを生成します
     *
     * @return StringValidatorのインスタンス
     */
    @Override
    public PPLoggerAbstDataValidator validator() {
        PPLoggerStringValidator stringValidator;
        stringValidator = new PPLoggerStringValidator(SdkInputException.class.getName());
        stringValidator.setNullable(true);
        stringValidator.setStringPattern("^[a-z_]*$");
        return stringValidator;
    }

    /**
     * The body is empty, so the operator logs nothing when this validator fails; it still returns
     * false.
     */
    @Override
    public void logGenerator(Context context, SdkException exception) {

    }
}
