/*
 * Supplies a string validator for data-source names joined by the vertical bar. Null passes;
 * otherwise the pattern admits lower-case a–z, underscore and '|' in any order, so "a||b" or a
 * leading bar also match. Failures carry SdkInputException's class name.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.SdkInputException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

/**
 * DataSource名チェック用のStringValidatorを生成するFactoryクラス
 * 許可文字 : a-z,_(アンダースコア) ,|(縦線)
 *
 */
public class PPLoggerDataSourcesValidatorFactory extends PPLoggerAbstValidatorFactory {

    /**
     * DataSourcesチェックのインスタンスを生成します
     *
     * @return Validatorのインスタンス
     */
    @Override
    public PPLoggerAbstDataValidator validator() {
        PPLoggerStringValidator stringValidator;
        stringValidator = new PPLoggerStringValidator(SdkInputException.class.getName());
        stringValidator.setNullable(true);
        stringValidator.setStringPattern("^[a-z_|]*$");
        return stringValidator;
    }

    /**
     * The body is empty, as in the single-name factory, so a failed check through the operator
     * leaves no log.
     */
    @Override
    public void logGenerator(Context context, SdkException exception) {

    }
}
