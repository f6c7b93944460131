/*
 * Runs one validation: it asks a factory for its validator and applies it to the data. On failure
 * it hands the returned exception back to the same factory for logging, then reports false.
 */
package jp.evvetro.android.logger.validation;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.logger.validation.factory.PPLoggerAbstValidatorFactory;

/**
 * 入力データチェック用のオペレータ
 * ValidatorFactoryを元に生成されるvalidatorで入力チェックを行う
 *
 */
public class PPLoggerValidationOperator {

    /**
     * Validatorオペレータ実行メソッド
     *
     * @param context 現在のコンテキスト
     * @param factory Validatorを作成できるファクトリクラス
     * @param data    バリデーション対象のデータ
     * @return バリデーションに引っかかった場合 ： false
     */
    public boolean execute(Context context, PPLoggerAbstValidatorFactory factory, Object data) {

        // A missing context or factory counts as a failed check, and no log is written.
        if (context == null || factory == null) {
            return false;
        }

        SdkException e = factory.validator().validation(data);
        if (e == null) {
            return true;
        } else {
            factory.logGenerator(context, e);
            return false;
        }
    }
}
