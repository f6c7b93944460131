package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;

/**
 * Validatorを作成する抽象Factoryクラス
 *
 */
public abstract class PPLoggerAbstValidatorFactory {

    /**
     * 一意に決められたチェック用Validatorを返却します。
     * @return Validatorのインスタンス
     */
    public abstract PPLoggerAbstDataValidator validator();

    /**
     * LogGeneratorを生成し、実行します
     *
     * @param context 現在のコンテキスト
     * @param exception 発生した例外クラス
     */
    public abstract void logGenerator(Context context, SdkException exception);
}
