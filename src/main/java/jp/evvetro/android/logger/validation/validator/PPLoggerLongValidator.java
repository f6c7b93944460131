package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 *　Longに対してのバリデーション処理を行うバリデータ
 * 　このクラスでのチェックは以下の通りです。
 *    - データがLong型かどうか
 *
 */
public class PPLoggerLongValidator extends PPLoggerAbstDataValidator {

    /**
     * コンストラクタ
     *
     * @param errorName 例外クラス作成に必要なErrorName
     */
    public PPLoggerLongValidator(String errorName) {
        // Only the type is checked; the value's range is not.
        super(errorName);
    }

    /**
     * バリデーションをかけるための抽象メソッド
     * 各validatorごとのバリデーションを実行します
     *
     * @param data 対象のデータ
     * @return バリデーション失敗時：上位で放出しなければいけない例外が戻ります
     * 　　　　　　バリデーション成功時：NULL
     */
    @Override
    public SdkException validation(Object data) {
        try {
            // 対象がNullの場合、且つ、許可されていない場合
            checkNonNullAndNullObject(data);
            // Nullの場合はここで処理終了
            if (data == null) {
                // An allowed null passes.
                return null;
            }
            // 受け取されたデータがLongだとキャスト
            castLongFromObject(data);
        } catch (final SdkException e) {
            return e;
        } catch (final Throwable e) {
            return ExceptionConverter.wrapNamed(e, errorName);
        }
        return null;
    }


    /**
     * Nullかどうかの判定メソッド
     * Null : null
     * NotNull : SdkException
     *
     * @param data 対象のデータ
     * @throws SdkException Nullである場合ここで例外を放出する
     */
    private void checkNonNullAndNullObject(Object data) throws SdkException {
        // Nullの場合で、かつNull非許可の場合には例外をだす
        if (isNullable == false && data == null) {
            throw createNullPointerException();
        }
    }

    /**
     * 受け取されたデータがLongだとキャスト
     *
     * @param data 受け取されたデータ
     * @return Long型に変換できればそのまま、無理なら、例外
     * @throws SdkException 変換失敗で不正な型
     */
    private Long castLongFromObject(Object data) throws SdkException {
        try {
            // Only java.lang.Long passes. An Integer such as 5 fails rather than being widened.
            return (Long)data;
        } catch (final ClassCastException e) {
            throw ExceptionConverter.wrapNamed(e, errorName);
        }
    }
}
