package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 * メソッドの引数に入力されたデータのチェックを行う抽象クラス
 * それぞれのvalidatorクラスはこのクラスを継承します
 *
 */
public abstract class PPLoggerAbstDataValidator {

    /**
     * チェック時に許可するNullの可否を決めるフラグ
     * true：許可する
     * false : 許可しない
     */
    protected boolean isNullable = false;
    /**
     * 例外クラス作成用に保有するErrorName
     */
    protected String errorName;

    /**
     * コンストラクタ
     *
     */
    public PPLoggerAbstDataValidator(String errorName) {
        // The name is used to choose the exception type in ExceptionConverter.wrapNamed.
        this.errorName = errorName;
    }


    /**
     * バリデーションをかけるための抽象メソッド
     * 各validatorごとのバリデーションを実行します
     *
     * @param data 対象のデータ
     * @return バリデーション失敗時：上位で放出しなければいけない例外が戻ります
     * 　　　　　　バリデーション成功時：NULL
     */
    public abstract SdkException validation(Object data);

    /**
     * NullPointerExceptionクラスの生成
     *
     * @return SdkExceptionクラスのサブクラス
     */
    protected SdkException createNullPointerException() {
        // Returns the exception instead of throwing it; callers decide whether to throw.
        return ExceptionConverter.wrapNamed(new NullPointerException("Parameter is Null object."), errorName);
    }

    /**
     * Null許可の可否を指定するメソッド
     * true:指定する場合はnullでのバリデーション結果が合格になります。
     *
     * @param isNullable
     */
    public void setNullable(boolean isNullable) {
        // Nulls are rejected by default (false).
        this.isNullable = isNullable;
    }

}
