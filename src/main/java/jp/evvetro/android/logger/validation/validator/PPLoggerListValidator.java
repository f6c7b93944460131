/*
 * Checks an object that should be a List: null handling, a cast to List, optional lower and upper
 * bounds on its size, then each element in index order. Each element is subject to a null rule and
 * an optional nested validator. Helpers throw SdkException and validation returns the first one,
 * or null when every step passes; the setters configure the checks before validation runs.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.List;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 *　配列に対してのバリデーション処理を行うバリデータ
 * このクラスでのチェックは以下の通りです。
 *　 - データが配列型かどうか
 * - 登録できる最大要素数のチェック
 * - 登録できる最小要素数のチェック
 * - 設定されたチェックメソッドで、配列に含まれる要素ごとのチェック
 * （Nullチェック、各要素のチェック）
 *
 */
public class PPLoggerListValidator extends PPLoggerAbstDataValidator {

    /**
     * 要素のNull許可をするかどうかのフラグ
     * true ： 許可
     * false : 許可しない
     */
    private boolean isElementNullable = false;
    /**
     * 配列の要素数の最大値
     */
    private int maxElementCount;
    /**
     * 配列の要素数の最小値
     */
    private int minimumElementCount;

    /**
     * 配列の要素数上限値を考慮するかどうかのフラグ
     */
    private boolean isCheckMaxRange = false;
    /**
     * 配列の要素数下限値を考慮するかどうかのフラグ
     */
    private boolean isCheckMinimumRange = false;

    /**
     * 要素ごとのチェックのvalidator
     */
    private PPLoggerAbstDataValidator elementValidator;

    /**
     * コンストラクタ
     *
     * @param errorName 例外クラス作成に必要なErrorName
     */
    public PPLoggerListValidator(String errorName) {
        super(errorName);
    }

    /**
     * 配列の要素のNull許可を設定する
     * true:null許可
     *
     * @param isElementNullable
     */
    public void setElementNullable(boolean isElementNullable) {
        // This flag governs elements only; the inherited isNullable governs the list itself. Both
        // default to false.
        this.isElementNullable = isElementNullable;
    }

    /**
     * 配列の要素数の最大値を設定するメソッド
     * 設定されない場合は上限を考慮しない
     * 0未満の数値を入れた場合は、上限を考慮しない
     *
     * @param maxElementCount 配列要素数の最大値
     */
    public void setListElementMaxRange(int maxElementCount) {
        // A negative argument turns the upper check off and keeps the old stored value. Zero is a
        // real limit that admits only an empty list.
        if (maxElementCount < 0) {
            isCheckMaxRange = false;
        } else {
            this.maxElementCount = maxElementCount;
            isCheckMaxRange = true;
        }
    }

    /**
     * 配列の要素数の最小値を設定するメソッド
     * 設定されない場合は最小を考慮しない
     * 0未満の数値を入れた場合は、下限を考慮しない
     *
     * @param minimumElementCount 配列要素数の最小値
     */
    public void setListElementMinimumRange(int minimumElementCount) {
        // With setListElementMinimumRange(1), an empty list fails and a one-element list passes;
        // -1 disables the check.
        if (minimumElementCount < 0) {
            isCheckMinimumRange = false;
        } else {
            this.minimumElementCount = minimumElementCount;
            isCheckMinimumRange = true;
        }
    }

    /**
     * 要素ごとのチェックのvalidatorを設定するメソッド
     * @param elementValidator 要素ごとのチェックに用いるvalidator
     */
    public void setElementValidator(PPLoggerAbstDataValidator elementValidator) {
        // Null means elements are checked only against the null rule.
        this.elementValidator = elementValidator;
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
        // The null check runs first because the size checks call size() on the list.
        try {
            // 対象がNullの場合、且つ、許可されていない場合
            checkNonNullAndNullObject(data);
            // Nullの場合はここで処理終了
            if (data == null) {
                // Reached only when isNullable is true; a null list passes without any element
                // checks.
                return null;
            }
            // 受け取されたデータがListだとキャスト
            List<?> genericsList = castListFromObject(data);
            // 配列の最小要素数のチェック
            checkListMinimumElementCount(genericsList);
            // 配列の最大要素数のチェック
            checkListMaxElementCount(genericsList);
            // 配列の要素数内のデータチェック
            checkElementType(genericsList);
        } catch (final SdkException e) {
            return e;
        } catch (final Throwable e) {
            // Other throwables, such as one raised by a nested validator or by get() on the list,
            // are wrapped with this validator's errorName.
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
     * 受け取されたデータがListだとキャスト
     *
     * @param data
     * @return List<?>型に変換されたList
     * @throws SdkException
     */
    private List<?> castListFromObject(Object data) throws SdkException {
        List<?> genericsList;
        try {
            // Any List passes, ArrayList or LinkedList alike. An array or a Set is not a List and
            // fails with a wrapped ClassCastException.
            genericsList = (List<?>) data;
        } catch (final ClassCastException e) {
            throw ExceptionConverter.wrapNamed(e, errorName);
        }
        return genericsList;
    }

    /**
     * リストの最小要素数のチェック
     *
     * @param genericsList List型のデータ
     * @throws SdkException 要素数不正
     */
    private void checkListMinimumElementCount(List<?> genericsList) throws SdkException {
        StringBuilder stringBuilder = new StringBuilder("");
        // Example: with minimum 2, a one-element ArrayList gives "java.util.ArrayList(Size:1) is
        // less than the Minimum(2) Element Count.", carried by an IndexOutOfBoundsException.
        if (isCheckMinimumRange == true && genericsList.size() < minimumElementCount) {
            stringBuilder.append(genericsList.getClass().getName());
            stringBuilder.append("(Size:");
            stringBuilder.append(genericsList.size());
            stringBuilder.append(") is less than the Minimum(");
            stringBuilder.append(minimumElementCount);
            stringBuilder.append(") Element Count.");
            throw ExceptionConverter.wrapNamed(
                    new IndexOutOfBoundsException(stringBuilder.toString()), errorName);
        }
    }

    /**
     * リストの最大要素数のチェック
     *
     * @param genericsList List型のデータ
     * @throws SdkException
     */
    private void checkListMaxElementCount(List<?> genericsList) throws SdkException {
        StringBuilder stringBuilder = new StringBuilder("");
        // A list exactly at the maximum passes. This check runs after the minimum check, so a list
        // that is too small reports that failure first.
        if (isCheckMaxRange == true && genericsList.size() > maxElementCount) {
            stringBuilder.append(genericsList.getClass().getName());
            stringBuilder.append("(Size:");
            stringBuilder.append(genericsList.size());
            stringBuilder.append(") is greater than the Maximum(");
            stringBuilder.append(maxElementCount);
            stringBuilder.append(") Element Count.");
            throw ExceptionConverter.wrapNamed(
                    new IndexOutOfBoundsException(stringBuilder.toString()), errorName);
        }
    }

    /**
     * 各リスト内の要素のチェックメソッド
     *
     * @param genericsList 各要素のデータ型
     * @throws SdkException バリデーションエラー
     */
    private void checkElementType(List<?> genericsList) throws SdkException {
        // The size is read once before the loop and elements are fetched by index, so on a
        // LinkedList each get walks the list from one end.
        int listCount = genericsList.size();
        for (int i = 0; i < listCount; i++) {
            Object obj = genericsList.get(i);
            // Null対策
            if (isElementNullable == false && obj == null) {
                // Example: a null at index 2, with element nulls disallowed, yields "No.2 element
                // is Null object.".
                StringBuilder msg = new StringBuilder("No.").append(i).append(" element is Null object.");
                throw ExceptionConverter.wrapNamed(new NullPointerException(msg.toString()), errorName);
            }

            // 各要素のチェックメソッドへ
            if (obj == null) {
                // A permitted null element skips the nested validator entirely, so that
                // validator's own nullable flag is never consulted for it.
                continue;
            }
            // 要素ごとのチェック
            if (elementValidator == null) {
                continue;
            }
            // The first failing element stops the loop, and its exception is thrown unchanged,
            // carrying the nested validator's errorName.
            SdkException e = elementValidator.validation(obj);
            if (e == null) {
                continue;
            }
            // バリデーション失敗
            throw e;
        }
    }
}
